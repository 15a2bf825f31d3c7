/*
 * The overlay's settings tab: an expandable list of titles plus the chosen FeralSettingsScreen,
 * shown as a child fragment in the settingsScreen container. addEntry fills entries before the
 * view exists. onCreateView turns the entries into list rows and creates each entry's screen.
 * selectEntry swaps the child fragment and checks the matching row. A selection made before the
 * screens exist stays in selectedIndex and is replayed once the list is built; command 200 opens
 * this tab and selects an entry by key.
 */
package com.belrebex.framework.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.belrebex.tropico3demo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//=====================================================================================================================
//
public final class OverlaySettingsFragment extends FeralOverlay.OverlayTab implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    //
    //-----------------------------------------------------------------------------------------------------------------
    //
    public static final class SettingsEntry {
        /**
         * A header is a group row with no screen of its own; an entry's position in entries is the
         * ENTRY_ID stored on its row.
         */
        public boolean header;
        public int titleResId;
        public int screenId;
        public int screenLayout;
        public String key;
        /**
         * Null until onCreateView creates it, and always null for headers.
         */
        public FeralSettingsScreen screen;
    }

    /**
     * Filled in display order: addEntry puts one header first, then one entry per call.
     */
    public final ArrayList<SettingsEntry> entries = new ArrayList<>();
    /**
     * -1 means nothing is selected; otherwise this is an index into entries, and it may be set
     * before any screen exists.
     */
    public int selectedIndex = -1;

    public ExpandableListView settingsList;

    @Override
    public Object handleCommand(int command, Object value) {
        switch (command) {
            case 200:
                // The tab switch happens first, so the tab opens even when no key matches.
                overlay.showTab(1);

                if(value instanceof String) {
                    final String optionName = (String) value;
                    for(int i = 0, count = entries.size(); i < count; ++i) {
                        final String key = entries.get(i).key;
                        // The match is exact and case-sensitive. The header's null key is skipped,
                        // and the first match wins.
                        if(key != null && key.equals(optionName)) {
                            selectEntry(i);
                            break;
                        }
                    }
                }

                break;
        }

        return null;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public void selectEntry(int index) {
        // Re-selecting the current index does nothing, and out-of-range indices are ignored.
        if (selectedIndex != index) {
            if (index >= 0 && index < entries.size()) {
                // Stored before the screen is checked, so a selection made before onCreateView is
                // remembered even though nothing is shown yet.
                selectedIndex = index;
                SettingsEntry entry = entries.get(index);
                if (entry != null) {
                    FeralSettingsScreen screen = entry.screen;
                    // Example: selecting 0 (the header) moves selectedIndex to 1 and shows entry
                    // 1's screen; the index stays at 1 even when that screen does not exist yet.
                    if (screen == null && entry.header && index + 1 < entries.size()) {
                        // Header take the first child by default
                        entry = entries.get(++selectedIndex);
                        if (entry != null && !entry.header) {
                            screen = entry.screen;
                        }
                    }

                    if (screen != null) {
                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

                        // Replacing the fragment in the settingsScreen container drops whichever
                        // screen was shown there.
                        ft.replace(R.id.settingsScreen, screen);
                        ft.commit();

                        // selectedIndex doubles as the flat list position: the single header is
                        // flat row 0 and, with its group expanded, entry i is row i.
                        settingsList.setItemChecked(selectedIndex, true);
                    }
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Forwarded only while resumed and for an index above 0, because index 0 is the header,
        // which has no screen.
        if (isResumed()) {
            if (selectedIndex > 0 && selectedIndex < entries.size()) {
                FeralSettingsScreen screen = entries.get(selectedIndex).screen;
                if (screen != null)
                    screen.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    public void addEntry(int id, String key, int layoutId, int titleId) {
        // The first call also inserts the header, titled with that call's title, so entries added
        // this way sit under one header.
        if (entries.size() == 0) {
            SettingsEntry entry = new SettingsEntry();
            entry.header = true;
            entry.titleResId = titleId;
            entry.screenId = 0;
            entry.screenLayout = 0;
            entry.key = null;
            entry.screen = null;
            entries.add(entry);
        }

        SettingsEntry entry = new SettingsEntry();
        entry.titleResId = titleId;
        entry.screenId = id;
        entry.screenLayout = layoutId;
        entry.key = key;
        entry.screen = null;
        entries.add(entry);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public void onResume() {
        super.onResume();

        // On the first showing with nothing chosen, the header is selected, which moves on to the
        // first real entry.
        if (selectedIndex == -1 && entries.size() > 0)
            selectEntry(0);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
        ArrayList<List<Map<String, Object>>> children = new ArrayList<List<Map<String, Object>>>();

        ArrayList<Map<String, Object>> currentChildList = null;
        for (int i = 0, count = entries.size(); i < count; ++i) {
            SettingsEntry entry = entries.get(i);

            // Each row map holds the display title and the row's index into entries; onChildClick
            // reads the index back.
            final Map<String, Object> item = new ArrayMap<String, Object>(2);
            item.put("TITLE", getActivity().getString(entry.titleResId));
            item.put("ENTRY_ID", i);

            if (entry.header) {
                groups.add(item);

                currentChildList = new ArrayList<Map<String, Object>>();
                children.add(currentChildList);
            } else {
                // A fresh screen is made every time the view is created. Children placed before
                // any header would get a screen but no row, because currentChildList is still
                // null.
                FeralSettingsScreen screen = new FeralSettingsScreen();
                screen.preferencesResId = entry.screenId;
                // A layout id of 0 means there is no extra preferences resource.
                if (entry.screenLayout != 0) {
                    screen.extraPreferencesResId = entry.screenLayout;
                }

                entry.screen = screen;

                // Add the entry to the list.
                if (currentChildList != null)
                    currentChildList.add(item);
            }
        }

        View view = inflater.inflate(R.layout.fragment_feral_overlay_settings, container, false);
        settingsList = (ExpandableListView) view.findViewById(R.id.settingsList);
        // The indicator is removed because groups are always expanded and group clicks are
        // swallowed, so there is nothing to toggle.
        settingsList.setGroupIndicator(null);

        final String[] from = {"TITLE"};
        final int[] to = {android.R.id.text1};
        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(getActivity(), groups, R.layout.expandablelistview_group_item, from, to, children, R.layout.expandablelistview_item, from, to);
        settingsList.setAdapter(adapter);
        settingsList.setOnGroupClickListener(this);
        settingsList.setOnChildClickListener(this);

        // Expand all
        for (int i = 0, count = adapter.getGroupCount(); i < count; ++i) {
            settingsList.expandGroup(i);
        }

        // If a selection is stored, select it again now that the list exists.
        if (selectedIndex != -1 && entries.size() > 0) {
            int selection = selectedIndex;
            selectedIndex = -1;  // Force select to do something fully
            selectEntry(selection);
        }

        return view;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The child position is converted to a flat position to fetch the adapter's row map, whose
        // ENTRY_ID gives the index into entries.
        final long packedPos = ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        final int flatPos = settingsList.getFlatListPosition(packedPos);
        final Object selectedItem = settingsList.getItemAtPosition(flatPos);

        if ((selectedItem instanceof ArrayMap)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) selectedItem;

            selectEntry((Integer) item.get("ENTRY_ID"));
        }

        // Returning true marks the click as handled.
        return true;
    }

    //-----------------------------------------------------------------------------------------------------------------
    //
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Consuming every group click keeps the list from collapsing groups, so children stay
        // visible.
        return true;
    }
}
