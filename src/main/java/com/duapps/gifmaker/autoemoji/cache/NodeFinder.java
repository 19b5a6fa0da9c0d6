package com.duapps.gifmaker.autoemoji.cache;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * Finds a view by id near a given accessibility node: first inside the node, then inside each of
 * its ancestors in turn, so siblings and views higher up in the same screen are found too.
 */
public class NodeFinder {

    /**
     * @return the first node with the view id, searching outwards from the given node, or null
     * when the node is null or nothing matches up to the root.
     */
    public static AccessibilityNodeInfo findNode(AccessibilityNodeInfo from, String viewId) {
        AccessibilityNodeInfo node = from;
        while (node != null) {
            List<AccessibilityNodeInfo> found = node.findAccessibilityNodeInfosByViewId(viewId);
            if (found != null && found.size() > 0) {
                return found.get(0);
            }
            node = node.getParent();
        }
        return null;
    }
}
