/*
 * Carries one share's id and URLs. imageUri, sectionUrl and text are transient, so Java
 * serialization skips them.
 */
package flipboard.sharepackages;

import android.net.Uri;

import flipboard.model.BaseFavorites;

public final class SharePackage extends BaseFavorites {
    public String id;
    public transient Uri imageUri;
    public transient String sectionUrl;
    public String shortFlipboardPreviewUrl;
    public String shortURL;
    public String sourceURL;
    public transient String text;
}
