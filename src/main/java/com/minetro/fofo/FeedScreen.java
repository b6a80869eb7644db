package com.minetro.fofo;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Map;

/**
 * The home screen: one golden-ratio collage per room of the Lucky list. Rows open
 * ConversationScreen with their index in getLuckyList() as the argument.
 */
public class FeedScreen extends Screen {
    ListView list;
    SwipeRefreshLayout refreshLayout;

    void loadRoomList() {
        ServerApi.postRoomList(new ServerApi.Callback() {
            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                FotoManager.mergeRooms(json);
                stopRefreshing();
                refreshList();
                showServerMessage();
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                // A background refresh fails quietly; 34 is normal while setup is incomplete.
                stopRefreshing();
            }
        });
    }

    void showServerMessage() {
        // mergeRooms stores the server's mSG in ff_msg; it is shown once and then dropped.
        String msg = AppUtils.getStringPref("ff_msg");

        if (active && msg != null && !msg.isEmpty()) {
            AppUtils.removePref("ff_msg");
            showPopup(0, msg, text("OK"), null);
        }
    }

    void refreshList() {
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();

        View hint = screenLayout.findViewById(300);
        if (hint != null) hint.setVisibility(FotoManager.getLuckyList().isEmpty() ? View.VISIBLE : View.GONE);
    }

    void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    void requestCameraPermission() {
        Main.requestPermission(10, text("Permission needed to use camera for taking fotos."), this::openCamera);
    }

    void openCamera() {
        // A null argument makes PhotoResultScreen's accept lead to SendScreen.
        pushScreen(PhotoResultScreen.class, Transition.FLIPY, null);
    }

    @Override
    void onResult(int id, boolean yes, boolean cancelled) {
        if (yes && id == 9000) Main.openAppSettings();
    }

    @Override
    void onClick(View view) {
        int id = view.getId();

        if (id == 100) {
            requestCameraPermission();
        } else if (id == 110) {
            // PreferencesScreen's "next" button on its right pops it, so it comes in from the left.
            pushScreen(PreferencesScreen.class, Transition.LEFT, null);
        } else if (id == 200) {
            // Rows carry the id 2000000 + position; the button's parent is the row.
            int index = ((View) view.getParent()).getId() - 2000000;
            pushScreen(ConversationScreen.class, Transition.RIGHT, index);
        }
    }

    @Override
    void createLayout() {
        super.createLayout();
        screenLayout.setBackgroundColor(Color.WHITE);

        float cell = FotoManager.cellSize;
        float half = cell / 2;

        list = new ListView(mainActivity);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(new RoomAdapter());
        list.setDivider(null);

        refreshLayout = new SwipeRefreshLayout(mainActivity);
        refreshLayout.setOnRefreshListener(this::loadRoomList);
        refreshLayout.setY(cell);
        refreshLayout.setBackgroundColor(0xFFF0F0F0);
        screenLayout.addView(refreshLayout, screenWidth, screenHeight - (int) cell);

        // Header: preferences on the left (110), a new sight on the right (100)
        AppUtils.addImageResource(screenLayout, R.drawable.etc, 0.8f * half, half, 0.7f * cell);
        AppUtils.addButton(screenLayout, 110, 0, 0, cell, cell, 0, this, false);
        AppUtils.addButton(screenLayout, 100, screenWidth - 2 * cell, 0, 2 * cell, cell, 0, this, false);
        AppUtils.addSimpleText(screenLayout, text("NEW SIGHT"), screenWidth - cell, (cell - FotoManager.gapSize) / 2, FotoManager.gapSize, 0xFFE7295F, 1);

        // Shown by refreshList while the Lucky list is empty
        AppUtils.addSimpleText(screenLayout, text("Send a sight to meet a fofoer."), screenWidth / 2, screenHeight / 2, FotoManager.gapSize, 0xFFAAAAAA, 1).setId(300);

        // The first onShow loads the rooms from the server.
        FotoManager.setNeedsRefresh(true);
    }

    @Override
    void onShow() {
        // As in ConversationScreen, the list is detached while hidden and re-added here.
        refreshLayout.removeView(list);
        refreshLayout.addView(list, screenWidth, screenHeight - (int) FotoManager.cellSize);

        AppUtils.addShadow(screenLayout, 0, FotoManager.cellSize, screenWidth, FotoManager.cellSize * 0.3f).setAlpha(0.5f);

        // A ConversationScreen may have deleted a room from the local list.
        refreshList();

        if (FotoManager.isNeedsRefresh()) loadRoomList();
    }

    @Override
    void onHide() {
        refreshLayout.removeView(list);
        AppUtils.removeShadow(screenLayout);
    }

    class RoomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return FotoManager.getLuckyList().size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup p) {
            RelativeLayout row = view != null ? (RelativeLayout) view : new RelativeLayout(mainActivity);
            row.setId(2000000 + i);

            Map<String, Object> room = (Map<String, Object>) FotoManager.getLuckyList().get(i);
            int margin = FotoManager.margin;
            // The collage size matches FotoManager.renderFibo.
            int w = screenWidth - 2 * margin;
            int h = (int) (w * 0.618f);

            if (row.findViewById(200) == null) {
                AppUtils.addButton(row, 200, 0, 0, screenWidth, h + margin, 0, FeedScreen.this, true);
                AppUtils.addBitmapView(row, null, margin, margin, w, h).setId(210);
                float mark = FotoManager.cellSize * 0.3f;
                AppUtils.addTintedImageResource(row, R.drawable.radio, screenWidth - margin - mark, margin + mark, mark, 0xFFE7295F).setId(220);
            }

            ImageView image = row.findViewById(210);
            image.setAlpha(0f);
            ImageLoader.load(image, "rig://" + FotoManager.getRoomKey(room), w, h, 1, null);

            // rSF bit 0x2: this user's turn
            Integer flags = (Integer) room.get("rSF");
            boolean myTurn = flags != null && (flags & 2) != 0;
            row.findViewById(220).setVisibility(myTurn ? View.VISIBLE : View.GONE);

            return row;
        }
    }
}
