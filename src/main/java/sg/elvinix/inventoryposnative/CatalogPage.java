/*
 * Builds an item lookup page in code and installs it as the activity's content view. A search
 * field and a filter spinner both run one refresh routine, which refills the shared visible list
 * from allEntries and notifies the list adapter. Tapping a row fills a separate detail panel and
 * swaps it in for the search content, and only one of the two is shown at a time. Back first
 * closes the detail panel and restores the title, and otherwise hides the keyboard and runs the
 * caller's back action.
 */
package sg.elvinix.inventoryposnative;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class CatalogPage {
    /**
     * Formats positive prices only; callers show placeholder text for zero or negative prices
     * instead of calling it.
     */
    interface PriceLabel { String format(double value); }
    /**
     * Assigned inside the constructor once the views it toggles exist; back() delegates to it.
     */
    private Runnable navigateBack;
    void back() { navigateBack.run(); }
    CatalogPage(Activity activity, String terminalName, List<CatalogEntry> allEntries,
            PriceLabel money, Runnable back) {
        int pad = dp(activity, 16);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL); root.setPadding(0, 0, 0, 0);
        root.setBackgroundColor(Color.WHITE);
        // A method reference is passed, so back() runs navigateBack only at click time, after the
        // assignment below.
        PosPageHeader header = new PosPageHeader(activity, "Item lookup", "", this::back);
        TextView detailTitle = header.title;
        root.addView(header);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, 0, pad, pad);
        // Lets the container hold focus; the requestFocus call at the end of the constructor then
        // keeps the search field from taking initial focus.
        content.setFocusableInTouchMode(true);
        // Zero height with weight 1 fills the space under the header; the detail panel uses the
        // same params and starts GONE, so whichever is visible gets all of it.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        ScrollView detailView = new ScrollView(activity);
        LinearLayout detail = new LinearLayout(activity);
        detail.setOrientation(LinearLayout.VERTICAL); detail.setPadding(pad, pad, pad, pad);
        detailView.addView(detail); detailView.setVisibility(View.GONE);
        root.addView(detailView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Back closes the detail view first, then leaves the page.
        navigateBack = () -> {
            if (detailView.getVisibility() == View.VISIBLE) {
                detailView.setVisibility(View.GONE); content.setVisibility(View.VISIBLE);
                detailTitle.setText("Item lookup");
            }
            else {
                InputMethodManager manager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                manager.hideSoftInputFromWindow(root.getWindowToken(), 0);
                back.run();
            }
        };
        header.back.setOnClickListener(v -> back());

        TextView scope = new TextView(activity);
        scope.setText(terminalName); scope.setTextSize(14); content.addView(scope);
        EditText search = new EditText(activity); search.setSingleLine(true);
        search.setHint("Search name, SKU or barcode"); search.setTextSize(16);
        content.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 52)));
        Spinner filter = new Spinner(activity);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item,
                new String[]{"All items", "In stock", "Out of stock", "Price at sale"});
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filter.setAdapter(filterAdapter);
        content.addView(filter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)));
        TextView count = new TextView(activity); count.setTextSize(14);
        count.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        content.addView(count);
        ListView list = new ListView(activity);
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The adapter's backing list, cleared and refilled in place by refresh; the row click
        // handler indexes into it, so list positions and this list agree.
        List<CatalogEntry> visible = new ArrayList<>();
        ArrayAdapter<CatalogEntry> adapter = new ArrayAdapter<CatalogEntry>(activity,
                android.R.layout.simple_list_item_2, android.R.id.text1, visible) {
            @Override public View getView(int position, View convert, ViewGroup parent) {
                View row = super.getView(position, convert, parent);
                CatalogEntry item = getItem(position);
                TextView title = row.findViewById(android.R.id.text1);
                TextView subtitle = row.findViewById(android.R.id.text2);
                title.setText(item.name); title.setTextSize(16);
                title.setSingleLine(false);
                // A price of zero or less shows "Price at sale" instead of a formatted amount.
                subtitle.setText(item.sku + "  |  " + item.stock + " in stock  |  "
                        + (item.price > 0 ? money.format(item.price) : "Price at sale"));
                subtitle.setTextSize(14); subtitle.setSingleLine(false);
                // Items with stock at zero or below get a fixed highlight color instead of dark
                // gray.
                subtitle.setTextColor(item.stock <= 0 ? 0xffa3352b : Color.DKGRAY);
                row.setMinimumHeight(dp(activity, 72));
                return row;
            }
        };
        list.setAdapter(adapter);
        // Re-reads the current search text and the spinner position on every run and passes both
        // to CatalogEntry.matches, the position being an index from 0 to 3 into the filter labels
        // above.
        Runnable refresh = () -> {
            visible.clear();
            for (CatalogEntry item : allEntries)
                if (item.matches(search.getText().toString(), filter.getSelectedItemPosition()))
                    visible.add(item);
            // For 0 matches this shows "No matching items", for 1 "1 item", for 3 "3 items".
            count.setText(visible.isEmpty() ? "No matching items" : visible.size()
                    + (visible.size() == 1 ? " item" : " items"));
            adapter.notifyDataSetChanged();
        };
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { refresh.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { refresh.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        list.setOnItemClickListener((p, view, position, id) -> {
            CatalogEntry item = visible.get(position);
            InputMethodManager manager=(InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before switching panels since the search field disappears
            // with the content panel.
            manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
            detail.removeAllViews(); detailTitle.setText("Item details");
            String[] lines={ item.name, terminalName,
                "SKU: "+value(item.sku), "Barcode: "+value(item.barcode),
                "JAN / EAN: "+value(item.janEan), "UPC: "+value(item.upc),
                "Available stock: "+item.stock,
                "Selling price: "+(item.price>0?money.format(item.price):"Entered at sale") };
            for (int i=0;i<lines.length;i++) {
                TextView line=new TextView(activity); line.setText(lines[i]);
                line.setTextSize(i==0?22:16); line.setTextColor(i==1?Color.DKGRAY:Color.BLACK);
                line.setPadding(0,dp(activity,10),0,dp(activity,10)); line.setTextIsSelectable(true);
                detail.addView(line);
            }
            content.setVisibility(View.GONE); detailView.setVisibility(View.VISIBLE);
            // Resets scroll so a newly opened item starts at its top, not where the previous item
            // was left.
            detailView.scrollTo(0, 0);
        });
        refresh.run(); activity.setContentView(root); content.requestFocus();
    }
    /**
     * Expects non-null text; an empty string is shown as "Not set".
     */
    private static String value(String text) { return text.isEmpty() ? "Not set" : text; }
    /**
     * Converts density-independent pixels to pixels, rounded; at density 2.75, 16 becomes 44.
     */
    private static int dp(Activity a, int value) {
        return Math.round(value * a.getResources().getDisplayMetrics().density);
    }
}
