package com.daldato.core.notify.model;

import java.util.List;

/**
 * One pushed notification: its id, the action its button runs, how it is shown and its image.
 */
public class NotifyItem {
    public String id;

    /** Key of the action registered in AppContext. */
    public String actionType;

    public Display display = new Display();

    public Image image = new Image();

    /** How the item is shown. */
    public static class Display {
        /** "notfdialog" for a dialog. */
        public String type;

        /** How long a splash stays, in ms. */
        public int duration;

        /** The OK button, or null for none. */
        public Button button;

        public Share share = new Share();
    }

    public static class Button {
        public String text;
        public int textColor;
    }

    public static class Share {
        /** Share channels offered with the item; null or empty for none. */
        public List<String> channels;
    }

    public static class Image {
        private String url;

        public Image() {
        }

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
