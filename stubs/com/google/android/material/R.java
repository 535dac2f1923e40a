// Stand-in for Material Components' R class (com.google.android.material), whose resources Debian's aapt can't
// compile: the one style the code names, defined in this app's res/values/styles.xml as the library would merge it.
package com.google.android.material;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int Theme_MaterialComponents_Light = 0x7f130400;
    }
}
