package sg.elvinix.inventoryposnative;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "sg.elvinix.inventoryposnative";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "1.19.29-native";
    public static final int VERSION_CODE = 172;
    public static final String SOZO_DEFAULT_SERVER = "https://pos.example";
    public static final boolean SOZO_RUST_REHEARSAL = false;
}
