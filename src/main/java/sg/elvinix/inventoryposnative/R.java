package sg.elvinix.inventoryposnative;

public final class R {
    private R() {}
    public static final class layout { public static int pos_scanner=2131165193, pos_scanner_content=2131165194; private layout() {} }
    public static final class drawable { public static int ic_launcher_foreground=2130968582, ic_setup_arrow_left=2130968583,
        ic_setup_bluetooth=2130968584, ic_setup_chevron_right=2130968585, ic_setup_credit_card=2130968586,
        ic_setup_info=2130968587, ic_setup_layout_grid=2130968588, ic_setup_list=2130968589, ic_setup_menu=2130968590,
        ic_setup_monitor=2130968591, ic_setup_network=2130968592, ic_setup_printer=2130968593,
        ic_setup_qr_code=2130968594, ic_setup_refresh_cw=2130968595, ic_setup_ruler=2130968596,
        ic_setup_server=2130968597, ic_setup_store=2130968598, ic_setup_tablet=2130968599,
        ic_setup_trash_2=2130968600, pos_popup_background=2130968614; private drawable() {} }
    public static final class mipmap { public static int ic_launcher=2131230720; private mipmap() {} }
    public static final class color { public static int launcher_blue=2130837508, pos_menu_text=2130837511; private color() {} }
    public static final class string { public static int app_name=2131361793; private string() {} }
    public static final class style { public static int AppTheme=2131427328, PosPopupMenu=2131427329,
        PosPopupText=2131427330, PosPopupTheme=2131427331; private style() {} }
    public static final class xml { public static int update_paths=2131558400; private xml() {} }
}
