// Stand-in for the Button (usebutton) commerce SDK: it only keeps the user identifier it is given; nothing is sent anywhere.
package com.usebutton.sdk;

public final class Button {
    private static final ButtonUser USER = new ButtonUser();

    private Button() {
    }

    public static ButtonUser user() {
        return USER;
    }

    public static void clearAllData() {
        USER.setIdentifier(null);
    }

    public static final class ButtonUser {
        private String identifier;

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
