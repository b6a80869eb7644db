/*
 * Shows one conversation as a pull-to-refresh list of photos and handles the actions on it:
 * replying by camera, saving a photo, reporting, asking for review and deleting. createLayout
 * picks the conversation from FotoManager's lucky list by the screen argument and calls loadData.
 * loadData reads the stored room state into items, flags and the booleans unpacked from them, and
 * canReply, the reply icon, the adapter and the menus all read those fields. reloadAndCheck posts
 * the room to ServerApi, merges the reply, reloads and then calls checkStatusChange. Popups and
 * lists carry type codes that come back to onChoice and onResult, which chain further dialogs or
 * server calls.
 */
package com.minetro.fofo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationScreen extends Screen {
    ListView list;
    SwipeRefreshLayout refreshLayout;

    Map<String, Object> conversation;
    Map<String, Object> state;
    List<Map<String, Object>> items;

    /**
     * Report status. Values 1 to 4 are acted on: 1 offers review, 2 shows a queued entry, and 3
     * and 4 show an outcome message. Any nonzero value sets moderated.
     */
    int status;
    /**
     * Last report status the user was told about. It is stored under "rSN" so a status popup shows
     * once per change across visits.
     */
    int lastStatus;
    /**
     * Raw "rSF" bits from the stored room state; needsRefresh compares them with the conversation
     * entry's own "rSF" value.
     */
    int flags;
    /**
     * Row of the photo last tapped or long-touched, found from the row id minus 2000000; savePhoto
     * reads it.
     */
    int selectedIndex;
    int conversationIndex;

    boolean searchFailed;
    boolean deleted;
    boolean partnerFound;
    boolean myTurn;
    boolean reported;
    boolean moderated;
    /**
     * Keeps checkStatusChange from raising the search-failed popup more than once for this screen.
     */
    boolean searchFailedShown;

    /**
     * Swipe-refresh handler; reloadAndCheck is posted to the layout's queue rather than called
     * inline.
     */
    private void refreshItems() {
        screenLayout.post(this::reloadAndCheck);
    }

    @Override
    boolean consumeBack() {
        // Id 400 marks the full-screen zoom view added in onClick. Back closes that view first,
        // and only when none is open does the screen report back as unhandled.
        ZoomableImageView view = screenLayout.findViewById(400);

        if (view == null) {
            return false;
        }

        view.dismiss();
        return true;
    }

    /**
     * True when no items have loaded or the flag bits differ. For example, stored flags 0x0A
     * against a list entry of 0x08 means the list is stale.
     */
    boolean needsRefresh() {
        Integer v = (Integer) conversation.get("rSF");
        int currentFlags = v == null ? 0 : v.intValue();
        return items == null || flags != currentFlags;
    }

    /**
     * loadData calls this on every load, so any old id 300 icon is removed first to keep a single
     * reply icon. The icon is centred over the top-bar reply button 100.
     */
    void addReplyButton() {
        int resId = canReply() ? R.drawable.reply : R.drawable.reply_off;
        AppUtils.removeAllViewsWithId(screenLayout, 300);
        AppUtils.addImageResource(screenLayout, resId, screenWidth / 2, FotoManager.cellSize / 2, FotoManager.cellSize * 0.7f).setId(300);
    }

    /**
     * Reply needs a conversation that isn't deleted, flags saying it is the user's turn, and no
     * report status.
     */
    boolean canReply() {
        return !deleted && myTurn && !moderated;
    }

    /**
     * Popup 1030 comes back to onResult: confirming resends through SendScreen, and the declining
     * branch deletes.
     */
    void showSearchFailed() {
        showPopup(1030, text("Failed to find a fofoer. Try to widen the ranges. : )"), text("Resend"), text("DELETE"));
        searchFailedShown = true;
    }

    /**
     * Warns of the lost chance only while a partner exists and the conversation isn't already
     * deleted. A confirmed popup 1020 leads to deleteConversation.
     */
    void confirmDelete() {
        String message;

        if (!deleted && partnerFound) {
            message = text("Are you sure you want to delete this conversation? (You will have no more chance to meet this fofoer.)");
        } else {
            message = text("Are you sure you want to delete this conversation?");
        }

        showPopup(1020, message, text("DELETE"), text("Cancel"));
    }

    /**
     * showEmpty puts up the waiting overlay. On success the queued notice shows once the waiter
     * hides, and the room is reloaded so the new status comes in.
     */
    void requestReview() {
        showEmpty();
        ServerApi.postReviewRequest(conversation, new ServerApi.Callback() {
            private void showRetry() {
                FotoManager.showTryAgain(ConversationScreen.this);
            }

            private void showQueued() {
                showPopup(1060, text("Your request was queued successfully."), text("OK"), null);
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                hideWaiter(this::showRetry);
            }

            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                hideWaiter(this::showQueued);
                reloadAndCheck();
            }
        });
    }

    /**
     * Only statuses 3 and 4 have an outcome message; any other value shows nothing.
     */
    void showReportStatus() {
        String message = null;

        switch (status) {
            case 3:
            message = text("We felt your content was inappropriate for fofo. Please be careful.");
            break;
            case 4:
            message = text("We felt your content had no problem. Your reputation was recovered. Thank you.");
            break;
        }

        if (message != null) {
            showPopup(0, message, text("OK"), null);
        }
    }

    /**
     * A reported conversation gets a popup only when status is at least 1 and differs from
     * lastStatus. The new value is saved even when no case matches, as with status 2, so it is not
     * raised again. For example, lastStatus 1 and status 3 show the outcome popup and then store 3
     * under "rSN". Without a report, the search-failed popup shows once.
     */
    void checkStatusChange() {
        if (reported) {
            if (status >= 1 && lastStatus != status) {
                lastStatus = status;

                switch (status) {
                    case 3:
                    case 4:
                    showReportStatus();
                    break;
                    case 1:
                    showPopup(1050, text("Your content was reported as inappropriate. You can ask for review to recover your reputation."), text("Ask For Review"), text("OK. I'll be careful."));
                    break;
                }

                saveStatus();
            }
        } else if (searchFailed && !searchFailedShown) {
            showSearchFailed();
        }
    }

    /**
     * Writes lastStatus into the room state and persists it with the conversation; loadData reads
     * it back.
     */
    void saveStatus() {
        state.put("rSN", lastStatus);
        FotoManager.saveRoomPhotos(state, conversation);
    }

    /**
     * The local room is removed whether the server call succeeds or fails. Only success leaves the
     * screen, while failure offers a retry.
     */
    void deleteConversation() {
        showEmpty();

        ServerApi.postDelete(conversation, new ServerApi.Callback() {
            private void showRetry() {
                FotoManager.showTryAgain(ConversationScreen.this);
            }

            private void leaveScreen() {
                popScreen();
            }

            @Override
            public void onError(String url, int requestCode, int error) {
                FotoManager.deleteRoom(conversation);
                hideWaiter(this::showRetry);
            }

            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json) {
                FotoManager.deleteRoom(conversation);
                hideWaiter(this::leaveScreen);
            }
        });
    }

    void openSendScreen() {
        pushScreen(SendScreen.class, Transition.LEFT, conversation);
    }

    void requestCameraPermission() {
        // Request code 10; once permission is granted, openCamera runs.
        Main.requestPermission(10, text("Permission needed to use camera for taking fotos."), this::openCamera);
    }

    void openCamera() {
        pushScreen(PhotoResultScreen.class, Transition.FLIPY, conversation);
    }

    void requestStoragePermission() {
        // Request code 30; once permission is granted, savePhoto runs.
        Main.requestPermission(30, text("Permission needed to save foto to external storage."), this::savePhoto);
    }

    /**
     * Decodes the selected row's cached photo file, applies the same sepia tone the zoom view
     * uses, and writes a JPEG under a name built by FotoManager.
     */
    void savePhoto() {
        Map<String, Object> item = items.get(selectedIndex);
        String photoFile = FotoManager.getPhotoFile((String) item.get("uRL"));
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile);
        Bitmap sepiaBitmap = ImageLoader.toSepia(bitmap);
        boolean saved = ImageLoader.saveJpeg(sepiaBitmap, "fofo", FotoManager.buildPhotoFileName());
        // A photo not downloaded yet decodes to null, and saving it fails.
        showPopup(0, text(saved ? "Saved." : "Try again later."), null, null);
    }

    /**
     * items is taken by reference from the room state, so the adapter is notified right away.
     * Flags must be unpacked before addReplyButton, which reads canReply.
     */
    void loadData() {
        state = FotoManager.getRoomData(conversation);
        items = (List) state.get("fOS");
        ((BaseAdapter) (list.getAdapter())).notifyDataSetChanged();

        Integer f = (Integer) state.get("rSF");
        Integer s = (Integer) state.get("rSN");

        flags = f == null ? 0 : f.intValue();

        // Unpack the conversation state bits; bits 8-11 hold the report status
        if (flags != 0) {
            // For example, flags 0x30A gives partnerFound and myTurn from the low bits and status
            // 3, so moderated is true and reported is false.
            partnerFound = (flags & 8) != 0;
            myTurn = (flags & 2) != 0;
            searchFailed = (flags & 0x10) != 0;
            deleted = (flags & 4) != 0;
            reported = (flags & 0x1000) != 0;
            // status is assigned inside the test, so moderated is true for any nonzero report
            // status.
            moderated = (status = (flags & 0xf00) >> 8) != 0;
        }

        // A missing "rSN" counts as 0, so any first status of 1 or more counts as a change.
        lastStatus = s != null ? s.intValue() : 0;

        addReplyButton();
    }

    @Override
    void onChoice(int type, String option) {
        if (option.equals(text("Cancel"))) {
            return;
        }

        if (type != 1000) {
            if (type == 1010 && option.equals(text("Save Image"))) {
                requestStoragePermission();
            }
        } else if (option.equals(text("Report And Block"))) {
            // The report confirmation, popup 1040, is handled in onResult.
            showPopup(1040, text("Are you sure you want to report this conversation as inappropriate and delete it? (You are responsible for this action.)"), text("REPORT"), text("Cancel"));
        } else if (option.equals(text("Ask For Review"))) {
            requestReview();
        } else if (option.equals(text("View Report Status"))) {
            showReportStatus();
        } else if (option.equals(text("Delete This Conversation"))) {
            confirmDelete();
        }
    }

    @Override
    void onResult(int type, boolean confirmed, boolean value) {
        // Popup 1030 is checked before the confirmed test because its declining branch also acts:
        // not confirmed with value false deletes. Other types act only when confirmed: 1020
        // deletes, 1040 reports, 1050 asks for review, 1060 reloads and 9000 opens app settings.
        if (type == 1030) {
            if (confirmed) {
                openSendScreen();
            } else if (!value) {
                deleteConversation();
            }
            return;
        }

        if (!confirmed) {
            return;
        }

        if (type != 1020) {
            if (type != 1040) {
                if (type != 1050) {
                    if (type != 1060) {
                        if (type == 9000) {
                            Main.openAppSettings();
                        }
                    } else {
                        reloadAndCheck();
                    }
                } else {
                    requestReview();
                }
            } else {
                // Reporting follows deleteConversation: the local room is dropped on both
                // outcomes, and only success leaves the screen.
                showEmpty();

                ServerApi.postReport(conversation, new ServerApi.Callback() {
                    private void showRetry() {
                        FotoManager.showTryAgain(ConversationScreen.this);
                    }

                    private void leaveScreen() {
                        popScreen();
                    }

                    @Override
                    public void onError(String url, int requestCode, int error) {
                        FotoManager.deleteRoom(conversation);
                        hideWaiter(this::showRetry);
                    }

                    @Override
                    public void onSuccess(String url, int requestCode, JsonWrapper json) {
                        FotoManager.deleteRoom(conversation);
                        hideWaiter(this::leaveScreen);
                    }
                });
            }
        } else {
            deleteConversation();
        }
    }

    @Override
    void onClick(View view) {
        // Ids: 110 is back, 120 is the menu, 100 is reply and 200 is a photo row button.
        int id = view.getId();

        if (id != 110) {
            if (id != 120) {
                if (id != 100) {
                    if (id == 200) {
                        // getView gives each row's RelativeLayout the id 2000000 plus its
                        // position, so the parent id yields the index.
                        selectedIndex = ((View) (view.getParent())).getId() - 2000000;

                        Map<String, Object> item = items.get(selectedIndex);
                        String photoFile = FotoManager.getPhotoFile((String) item.get("uRL"));
                        Bitmap bitmap = BitmapFactory.decodeFile(photoFile);

                        // A photo not yet in the cache decodes to null, and then no zoom view
                        // opens.
                        if (bitmap != null) {
                            // Id 400 lets consumeBack and onShow find this view; it fades in over
                            // 200 ms.
                            ZoomableImageView photoView = new ZoomableImageView(screenLayout.getContext(), ImageLoader.toSepia(bitmap), 400, screenWidth, screenHeight);
                            photoView.setAlpha(0f);
                            screenLayout.addView(photoView, screenWidth, screenHeight);
                            photoView.animate().setDuration(200).alpha(1);
                        }
                    }
                } else {
                    String message = null;

                    if (canReply()) {
                        requestCameraPermission();
                    } else {
                        // When reply is blocked, the first matching reason is shown in this order.
                        // Status 4 is left out of the reported case.
                        if (moderated && status != 4) {
                            message = text("Conversation reported. : (");
                        } else if (deleted) {
                            message = text("Conversation deleted.");
                        } else if (searchFailed) {
                            showSearchFailed();
                            return;
                        } else if (!partnerFound) {
                            message = text("Still searching for a fofoer... : )");
                        } else if (!myTurn) {
                            message = text("Not your turn. : )");
                        }

                        if (message != null) {
                            showPopup(0, message, null, null);
                        }
                    }
                }
            } else {
                // An unmoderated conversation offers reporting only on the user's turn. A reported
                // one offers one entry by status, and the status 2 placeholder matches no branch
                // in onChoice. Delete is always the last entry.
                List<String> list = new ArrayList<>();

                if (!moderated) {
                    if (myTurn) {
                        list.add(text("Report And Block"));
                    }
                } else if (reported) {
                    switch (status) {
                        case 1:
                        list.add(text("Ask For Review"));
                        break;
                        case 2:
                        list.add(text("(Report In Queue)"));
                        break;
                        case 3:
                        case 4:
                        list.add(text("View Report Status"));
                        break;
                    }
                }

                list.add(text("Delete This Conversation"));

                // Choices come back to onChoice as type 1000 and are matched by their
                // translated text.
                showList(1000, list.toArray(new String[list.size()]), text("Cancel"));
            }
        } else {
            popScreen();
        }
    }

    void reloadAndCheck() {
        // Sends the conversation with its stored state. On success the reply is merged into
        // storage before loadData rereads it, and needsRefresh then compares the fresh flags. On
        // failure the spinner just stops.
        ServerApi.postRoom(conversation, state, new ServerApi.Callback() {
            @Override
            public void onError(String url, int requestCode, int error) {
                stopRefreshing();
            }

            @Override
            public void onSuccess(String url, int requestCode, JsonWrapper json)
            {
                FotoManager.mergeRoomData(conversation, json);
                stopRefreshing();
                loadData();

                if (needsRefresh()) {
                    FotoManager.setNeedsRefresh(true);
                }

                checkStatusChange();
            }
        });
    }

    @Override
    boolean canTouch(View view) {
        // A long touch on a photo row opens the save menu 1010 for that row; every view is
        // reported as touchable.
        if (view.getId() == 200) {
            selectedIndex = ((View) (view.getParent())).getId() - 2000000;
            showList(1010, new String[]{text("Save Image")}, text("Cancel"));
        }

        return true;
    }

    void stopRefreshing() {
        refreshLayout.setRefreshing(false);
    }

    @Override
    void createLayout() {
        super.createLayout();
        // argument is the position in FotoManager's lucky list.
        conversationIndex = (Integer) argument;
        conversation = (Map) FotoManager.getLuckyList().get(conversationIndex);
        screenLayout.setBackgroundColor(Color.WHITE);

        float cellSize = FotoManager.cellSize;
        float halfCell = cellSize / 2;

        list = new ListView(mainActivity);
        list.setOverScrollMode(View.OVER_SCROLL_NEVER);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(new MessageAdapter());
        list.setDivider(null);

        refreshLayout = new SwipeRefreshLayout(mainActivity);
        refreshLayout.setOnRefreshListener(this::refreshItems);
        refreshLayout.setY(cellSize);
        refreshLayout.setBackgroundColor(0xFFF0F0F0);
        // The refresh area starts one cell down, below the top bar; onShow adds the list into it.
        screenLayout.addView(refreshLayout, screenWidth, screenHeight - (int) cellSize);

        float iconSize = 0.7f * cellSize;
        AppUtils.addImageResource(screenLayout, R.drawable.back, 0.8f * halfCell, halfCell, iconSize);
        AppUtils.addImageResource(screenLayout, R.drawable.etc, screenWidth - halfCell, halfCell, iconSize);
        // These are transparent hit areas over the back icon (110), the menu icon (120) and the
        // two-cell centre reply area (100).
        AppUtils.addButton(screenLayout, 110, 0, 0, cellSize, cellSize, 0, this, false);
        AppUtils.addButton(screenLayout, 120, screenWidth - cellSize, 0, cellSize, cellSize, 0, this, false);
        AppUtils.addButton(screenLayout, 100, screenWidth / 2 - cellSize, 0, 2 * cellSize, cellSize, 0, this, false);

        loadData();

        // A stale list marks FotoManager for reload, which onShow then acts on.
        if (needsRefresh()) {
            FotoManager.setNeedsReload(true);
        }
    }

    @Override
    void onShow() {
        // onHide detaches the list, and each show removes it first before attaching it so it is
        // never added twice.
        refreshLayout.removeView(list);
        refreshLayout.addView(list, screenWidth, screenHeight - (int) FotoManager.cellSize);

        AppUtils.addShadow(screenLayout, 0, FotoManager.cellSize, screenWidth, FotoManager.cellSize * 0.3f).setAlpha(0.5f);

        // On success the reload path calls checkStatusChange itself.
        if (FotoManager.isNeedsReload()) {
            reloadAndCheck();
        } else {
            checkStatusChange();
        }

        // A zoom view left open is brought back above the reattached list and shadow.
        View photoView = screenLayout.findViewById(400);

        if (photoView != null)
        photoView.bringToFront();
    }

    @Override
    void onHide() {
        refreshLayout.removeView(list);
        AppUtils.removeShadow(screenLayout);
    }

    /**
     * Click handlers find a row through its parent's id rather than getItem, which returns null.
     */
    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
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
            RelativeLayout parent;

            if (view != null) {
                parent = (RelativeLayout) view;
            } else {
                parent = new RelativeLayout(mainActivity);
            }

            parent.setId(2000000 + i);

            Map<String, Object> item = items.get(i);

            View button = parent.findViewById(200);
            // For example, with screenWidth 1000 and margin 20, imageSize is 830 and the row
            // height is 850, or 880 for row 0.
            int imageSize = (int)(screenWidth * 0.85f - FotoManager.margin);
            int height = FotoManager.margin + imageSize + (i == 0 ? FotoManager.margin * 3/ 2 : 0);

            if (button == null || AppUtils.measureHeight(button) != height) {
                parent.removeAllViews();
                AppUtils.addButton(parent, 200, 0, 0, screenWidth, height, 0, ConversationScreen.this, true);
            }

            View photoView = parent.findViewById(210);

            if (photoView == null) {
                photoView = AppUtils.addBitmapView(parent, null, 0, 0, imageSize, imageSize);
                photoView.setId(210);
            }

            // Photos alternate between the left and right side
            boolean evenRow = (i & 1) == 0;

            // When myTurn is false, the sides swap. Even rows go right and odd rows go left.
            photoView.setX((evenRow ^ !myTurn) ? FotoManager.margin : (screenWidth - FotoManager.margin - imageSize));
            // The photo is aligned to the row bottom, so row 0's extra height becomes top padding:
            // 880 - 830 - 20 = 30.
            photoView.setY(height - imageSize - FotoManager.margin);
            photoView.setAlpha(0);

            ImageLoader.load((ImageView) photoView, (String) item.get("uRL"), imageSize, imageSize, 1, "FR");

            // Only the first photo can be blocked, while a report stands with any status above 0
            // except 4.
            if (i == 0 && photoView instanceof BlockedImageView) {
                ((BlockedImageView) photoView).setBlocked(reported && status > 0 && status != 4);
            }

            // Rows fade by 0.5% each, down to half opacity from row 100 on; row 20, for example,
            // gets alpha 0.9.
            parent.setAlpha(1f - Math.min(i * 0.005f, 0.5f));
            return parent;
        }
    }
}
