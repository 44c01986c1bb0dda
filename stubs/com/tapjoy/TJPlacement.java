// Stand-in for the Tapjoy SDK's placement. No offer server can be reached here: a content request
// fails with a TJError and no content ever becomes available.
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        listener.onRequestFailure(this, new TJError(-1, "no offer server reachable for " + name));
    }

    public boolean isContentAvailable() {
        return false;
    }

    public boolean isContentReady() {
        return false;
    }

    public void showContent() {
    }
}
