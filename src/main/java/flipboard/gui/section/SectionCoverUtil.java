/*
 * Static helpers that build the pieces of section covers and item rows: they choose a cover item,
 * load images or letter-tile placeholders, make cached fade gradients, blur bitmaps, and compose
 * byline, author, contributor, legal and count text, often as spans made clickable by FLTextUtil.
 * Host names follow one path: getSourceDomain trims the item's source host, getHostName prefers
 * the item's display host over it, and the byline, author and attribution methods build on
 * getHostName. The only shared mutable state is the gradient LruCache. Many methods read fonts,
 * the current user or resources from the manager singleton, so it must be set up before they run.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.android.util.AndroidExtensionsKt;
import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.HashUtil;
import app.android.util.MessageFormatter;
import app.android.util.WebUtils;

import app.ads2.TypefaceSpan;
import app.ads2.ImageManager;
import app.ads2.TimeFormatter;

import res.AttrIds;
import app.res3.ColorIds;
import app.res3.StringRes;

import tiles.LetterTileDrawable;

import flipboard.gui.FLMediaView;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.ItemFromServer;
import flipboard.model.Metric;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfig;
import flipboard.util.ActivityIntents;
import flipboard.util.FLTextUtil;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.model.Contributor;

public class SectionCoverUtil {

    /**
     * Six fully opaque tile colours; pickColor indexes this array by a title hash, so its length
     * sets the modulus.
     */
    private static final int[] colors = {
            Color.argb(255, 225, 22, 25),
            Color.argb(255, 16, 110, 182),
            Color.argb(255, 13, 116, 43),
            Color.argb(255, 253, 111, 45),
            Color.argb(255, 159, 194, 68),
            Color.argb(255, 134, 10, 96),
    };

    /**
     * Suffixes for successive powers of 1000: index 0 is one thousand, so formatCompactNumber
     * reads suffixes[exp - 1].
     */
    private static final char[] suffixes = new char[]{'k', 'M', 'G', 'T', 'P', 'E'};

    /**
     * Cache for gradient drawables, keyed by a hash of (color, steps, gravity)
     */
    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<>(10);

    /**
     * Returns the bare source host, or null when the item hides its source URL, no host can be
     * extracted, or the host is one of the two excluded hosts tested below.
     */
    private static String getSourceDomain(FeedItem item) {
        if (item.getHideSourceUrl()) {
            return null;
        }
        String sourceUrl = item.getSourceURL();
        String src = WebUtils.extractHost(sourceUrl);
        if (src != null) {
            if (src.startsWith("www.")) {
                src = src.substring(4);
            } else if (src.startsWith("api.")) {
                src = src.substring(4);
            } else if (src.startsWith("m.")) {
                src = src.substring(2);
            } else if (src.startsWith("image.")) {
                src = src.substring(6);
            }
            // The match uses contains on the trimmed host, so subdomains of these hosts are
            // dropped as well.
            if (src.contains("cdn.flipboard.com") || src.contains("flip.it")) {
                return null;
            }
            return src;
        }
        return null;
    }

    public static String getItemTitle(FeedItem item) {
        return getItemTitle(item, null);
    }

    /**
     * Falls through title, primary item plain text, stripped excerpt, then the first URL, and
     * returns the first that is not blank; a blank title with a usable excerpt gives the excerpt.
     */
    public static String getItemTitle(FeedItem item, String fallback) {
        // Section-cover items skip every lookup and always get the fallback, which is null through
        // the one-argument overload.
        if (!item.isSectionCover()) {
            if (!CommonUtils.isBlank(item.getTitle())) {
                return item.getTitle();
            }
            String plainText = item.getPrimaryItem().getPlainText();
            if (!CommonUtils.isBlank(plainText)) {
                return plainText;
            }
            if (!CommonUtils.isBlank(item.getStrippedExcerptText())) {
                return item.getStrippedExcerptText();
            }
            if (item.getUrls() != null && !item.getUrls().isEmpty()) {
                return item.getUrls().get(0);
            }
        }
        return fallback;
    }

    public static void loadImageInto(Context context, String tileTitle, String imageUrl, FLMediaView view,
                                     int tileSize, int width) {
        // Passes -1 as the height, letting the image loader decide it from the width.
        loadImageInto(context, tileTitle, imageUrl, view, tileSize, width, -1);
    }

    public static void loadImageInto(Context context, String tileTitle, String imageUrl, FLMediaView view,
                                     int tileSize, int width, int height) {
        // The placeholder is built on every call: it is the final drawable when the URL is empty
        // and the image shown while the load runs otherwise.
        Drawable placeholder = createPlaceholderDrawable(context, tileTitle, tileSize);
        if (TextUtils.isEmpty(imageUrl)) {
            view.setDrawable(placeholder);
        } else {
            ImageManager.with(context).load(imageUrl)
                    .placeholder(placeholder)
                    .resize(width, height)
                    .into(view);
        }
    }

    /**
     * Builds a rectangle whose colour fades from transparent to the given colour along the axis
     * set by gravity, and memoizes it in drawableCache; equal arguments give back the same
     * Drawable instance, so callers share it.
     */
    public static Drawable createGradientDrawable(final int color, int steps, int gravity) {
        int cacheKey = HashUtil.hash(color, steps, gravity);
        Drawable cachedGradientDrawable = drawableCache.get(cacheKey);
        if (cachedGradientDrawable != null) {
            return cachedGradientDrawable;
        }

        // At least two stops are needed, both for LinearGradient and because the weight below
        // divides by gradientSteps - 1, which would be zero for one step.
        final int gradientSteps = Math.max(steps, 2);
        final float gradientStartX;
        final float gradientStartY;
        final float gradientEndX;
        final float gradientEndY;
        PaintDrawable gradientDrawable = new PaintDrawable();
        gradientDrawable.setShape(new RectShape());
        final int[] gradientColors = new int[gradientSteps];
        float startX = 0;
        float startY = 0;
        float endX = 0;
        float endY = 0;
        int redCompo = Color.red(color);
        int greenCompo = Color.green(color);
        int blueCompo = Color.blue(color);
        int alphaCompo = Color.alpha(color);
        for (int i = 0; i < gradientSteps; i++) {
            // Weights run evenly from 0 to 1 and are cubed, so the fade stays faint early: with 3
            // steps and alpha 255 the stops get alpha 0, 31 and 255.
            float weight = i * 1f / (gradientSteps - 1);
            float squaredWeight = (float) Math.pow(weight, 3);
            float fadedAlphaCompo = CommonUtils.clamp(0f, 1f, squaredWeight);
            gradientColors[i] = Color.argb((int) (alphaCompo * fadedAlphaCompo), redCompo, greenCompo, blueCompo);
        }
        // The relative mask keeps the layout-direction bit, so only START and END match here;
        // plain LEFT or RIGHT, like any other value, fall to the default and give no horizontal
        // run.
        switch (gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) {
            // The first (transparent) stop sits at the far edge and the last (opaque) one at the
            // start edge, so the colour is strongest on the gravity side; the vertical switch does
            // the same for TOP and BOTTOM.
            case Gravity.START:
                startX = 1f;
                endX = 0;
                break;
            case Gravity.END:
                startX = 0;
                endX = 1f;
                break;
            default:
                startX = 0;
                endX = 0;
                break;
        }
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = 1f;
                endY = 0;
                break;
            case Gravity.BOTTOM:
                startY = 0;
                endY = 1f;
                break;
            default:
                startY = 0;
                endY = 0;
                break;
        }
        gradientStartX = startX;
        gradientStartY = startY;
        gradientEndX = endX;
        gradientEndY = endY;
        // Endpoints are kept as fractions and scaled to pixels inside the factory, so the shader
        // is rebuilt whenever the drawable's size changes.
        gradientDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(width * gradientStartX, height * gradientStartY,
                        width * gradientEndX, height * gradientEndY, gradientColors, null, Shader.TileMode.CLAMP);
            }
        });
        // The cache holds ten entries; older gradients are evicted and built again on the next
        // request.
        drawableCache.put(cacheKey, gradientDrawable);
        return gradientDrawable;
    }

    /**
     * Returns the image's URL. If there is none and the service is not flipboard,
     * returns the service's icon URL instead. Can be null.
     *
     * @param image Image to be shown, may be null
     * @param service service value of item, may be null
     * @return image url or fallback url
     */
    public static String getImageUrl(Image image, String service) {
        String imageUrl = image != null ? image.getImage() : null;
        if (imageUrl == null && service != null && !service.equals("flipboard")) {
            imageUrl = FlipboardManager.requireInstance().getConfigService(service).icon64OpaqueURL;
        }
        return imageUrl;
    }

    /**
     * Blurs with the RenderScript intrinsic, which accepts radii up to 25. Without pre-scaling the
     * blurred pixels are copied back into the bitmap passed in, so that bitmap must be mutable;
     * with pre-scaling a new, smaller bitmap is returned. Returns null when scaling fails.
     */
    private static Bitmap blurBitmapWithRenderScript(Context context, Bitmap view, int radius, boolean preScale) {

        Bitmap out = view;

        // Shrinking by 25/radius and then blurring at 25 approximates the larger radius: radius 50
        // on 400x200 gives a 200x100 bitmap blurred at 25.
        if (preScale) {
            out = scaleBitmap(out, view.getWidth(), view.getHeight(), radius);

            if (out == null) {
                return null;
            }
            radius = 25;
        }

        RenderScript rs = RenderScript.create(context);

        // The allocation wraps the bitmap without mipmaps for script use; the output allocation
        // copies its type so copyTo can write straight back into out.
        Allocation input = Allocation.createFromBitmap(rs, out, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        Allocation output = Allocation.createTyped(rs, input.getType());

        // The blur script is created for four 8-bit channels per pixel.
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        script.setRadius(radius);
        script.setInput(input);

        script.forEach(output);
        // The copy must run before the allocations and context are destroyed below, since the
        // pixels live in output until then.
        output.copyTo(out);
        rs.destroy();
        input.destroy();
        output.destroy();
        script.destroy();

        return out;
    }


    /**
     * Replaces the view's text with the legal string whose links open in the app, tagged with
     * source.
     */
    public static void setLegalText(TextView legalText, String source) {
        legalText.setText(linkifyLegalText(legalText.getResources(), source));
    }

    /**
     * Sets the medium typeface on the first clipLength characters; text shorter than clipLength
     * gets no span, and a clipLength of 0 adds an empty span.
     */
    private static SpannableString colorPrefix(CharSequence s, int clipLength) {
        SpannableString ss = new SpannableString(s);
        if (s.length() < clipLength) {
            return ss;
        }
        FlipboardManager fm = FlipboardManager.requireInstance();
        ss.setSpan(new TypefaceSpan(fm.getMediumTypeface()), 0, clipLength, 0);
        return ss;
    }

    /**
     * Scores a candidate for pickBestCoverItem: -2 when the user should not see it, -1 when its
     * image cannot be used, 0 at index 0, and otherwise its image pixel count capped at the screen
     * area and weighted by position.
     */
    private static int scoreCoverItem(FeedItem coverItem, int index, int limit) {
        boolean think = FlipboardManager.requireInstance().getCurrentUser().shouldHideItem(coverItem, true);
        if (think) {
            return -2;
        }

        boolean canUseImage = canShowImageOnCover(coverItem);
        if (!canUseImage) {
            return -1;
        }
        // The first slot scores 0 whatever its image size, so a later usable item with a positive
        // score replaces it.
        if (index == 0) {
            return 0;
        }

        // promote the ones with bigger images and earlier spots (earlier spots are preferred)
        return Math.min(BottomSheetUtil.getScreenWidth() * BottomSheetUtil.getScreenHeight(), coverItem.getAvailableImage().getNumPixels()) * (1 - index / limit);
    }

    /**
     * An item qualifies only if it is not hidden on covers, not marked NSFW, allowed on covers,
     * and has an available image that is neither a graphic nor flagged no-crop.
     */
    private static boolean canShowImageOnCover(FeedItem item) {
        if (item.getHideOnCover()) {
            return false;
        }
        if (item.getNsfw() > 0) {
            return false;
        }
        if (!item.canShowOnCover()) {
            return false;
        }
        Image cover = item.getAvailableImage();
        if (cover == null) {
            return false; // no cover image
        }
        if (cover.isGraphic()) {
            return false;
        }
        if (cover.noCrop()) {
            return false;
        }
        // Posts without a title are rejected even when their image passes every check.
        if (item.isPost() && TextUtils.isEmpty(item.getTitle())) {
            return false;
        }
        return true;
    }

    /**
     * Builds an author line from at most limit names; returns null when there is no name to show
     * or limit is below 1, and uses the single-author format for exactly one.
     */
    public static String formatAuthorNames(List<Contributor> authors, int limit) {
        Context context = FlipboardManager.requireInstance().getContext();
        // With authors A, B, C, D and limit 3, numberOfAuthors is 3, the loop yields "A, B", last
        // is C and one extra author remains.
        int numberOfAuthors = Math.min(limit, authors.size());
        if (numberOfAuthors < 1) {
            return null;
        } else if (numberOfAuthors == 1) {
            return MessageFormatter.format(context.getString(StringRes.single_author_format), authors.get(0).name);
        }
        StringBuilder s = new StringBuilder();
        int last = numberOfAuthors - 1;
        // The index is advanced before the comma test so no comma is written after the name just
        // before the last one.
        for (int i = 0; i < last; ) {
            s.append(authors.get(i).name);
            i++; // check the next item, for comma
            if (i < last) {
                s.append(", ");
            }
        }
        String lastAuthor = authors.get(last).name;
        // When every author fits, the last name goes in its own slot of the format, e.g. "A, B"
        // plus "C".
        if (authors.size() <= limit) {
            return MessageFormatter.format(context.getString(StringRes.author_list_with_last_format), s.toString(), lastAuthor);
        }

        // there are more than `limit` authors in total
        s.append(", ").append(lastAuthor);
        // Over the limit, the last shown name is joined with a comma instead, and the hidden count
        // picks the singular or plural format: four authors with limit 3 give "A, B, C" and one
        // more.
        int extras = authors.size() - limit;
        return MessageFormatter.format(context.getString(extras == 1 ? StringRes.author_list_and_one_more_format : StringRes.author_list_and_more_format), s.toString(), extras);
    }

    /**
     * Scales both sides by 25/radius; a radius of 50 halves them. Returns null when a side would
     * round below one pixel or when scaling throws. radius must be positive.
     */
    private static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int radius) {
        float newWidthScale = 25f / radius;
        int newWidth = (int) (width * newWidthScale);
        int newHeight = (int) (height * newWidthScale);
        if (newWidth < 1 || newHeight < 1) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns null for empty bitmaps; radii up to 25 blur the given bitmap in place, larger ones
     * go through a down-scaled copy.
     */
    public static Bitmap blurImage(Context context, Bitmap bitmap, int radius) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width < 1 || height < 1) {
            return null;
        }

        boolean preScale = radius > 25;
        return blurBitmapWithRenderScript(context, bitmap, radius, preScale);
    }

    /**
     * Walks items in order, descending into groups so that each child takes one slot, scores up to
     * maxScreenfuls slots and keeps the highest score. Returns null only for a null or empty list.
     */
    public static FeedItem pickBestCoverItem(List<FeedItem> items, int maxScreenfuls) {
        FeedItem firstItem = null;
        int bestScores = -2; // use any non-negative score in preference
        if (items != null && !items.isEmpty()) {
            int idx = 0;
            outerLoop: for (FeedItem item : items) {
                if (idx >= maxScreenfuls) {
                    break;
                }
                // A group is not scored itself; its children use the same running index, and
                // reaching the slot limit inside a group ends the whole walk.
                if (item.isGroup()) {
                    for (FeedItem subItem : item.getItems()) {
                        if (idx >= maxScreenfuls) {
                            break outerLoop;
                        }
                        int score = scoreCoverItem(subItem, idx++, maxScreenfuls);
                        // The comparison is strict, so a tie keeps the earlier item, and since the
                        // start value is -2 a hidden item (-2) is never picked; a -1 item wins
                        // only when nothing scores higher.
                        if (score > bestScores) {
                            bestScores = score;
                            firstItem = subItem;
                        }
                    }
                } else {
                    int score = scoreCoverItem(item, idx++, maxScreenfuls);
                    if (score > bestScores) {
                        bestScores = score;
                        firstItem = item;
                    }
                }

            }
            // If no slot beat -2, for example all were hidden or maxScreenfuls is 0, the first
            // list entry is returned even if it is a group.
            if (firstItem == null) {
                firstItem = items.get(0);
            }
        }
        return firstItem;
    }

    /**
     * Returns the first of the first maxScreenfuls top-level items that has an available image,
     * without looking inside groups, or null if none is found.
     */
    public static FeedItem findFirstItemWithImage(List<FeedItem> items, int maxScreenfuls) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        int index = 0;
        for (FeedItem feedItem : items) {
            if (index >= maxScreenfuls) {
                return null;
            }
            if (feedItem.getAvailableImage() != null) {
                return feedItem;
            }
            index++;
        }
        return null;
    }

    public static Drawable createPlaceholderDrawable(Context context, String initiallyTitle, int minTileDimenPx) {
        if (TextUtils.isEmpty(initiallyTitle)) {
            return ContextCompat.getDrawable(context, ColorIds.empty_tile);
        }
        // Only the first character is used, upper-cased, and the corner radius of half the tile
        // size rounds the square into a circle.
        char titleLetter = Character.toUpperCase(initiallyTitle.charAt(0));
        return LetterTileDrawable.builder().configure()
                .width(minTileDimenPx).height(minTileDimenPx)
                .font(FlipboardManager.requireInstance().getMediumTypeface())
                .done()
                .roundRect(String.valueOf(titleLetter), pickColor(initiallyTitle.hashCode()), minTileDimenPx / 2);
    }

    /**
     * The same title always maps to the same colour: "abc".hashCode() is 96354, and 96354 % 6 is
     * 0, giving colors[0].
     */
    private static int pickColor(int hashCode) {
        int positive = Math.abs(hashCode);
        return colors[positive % colors.length];
    }

    /**
     * Returns linked reason text only when the item has a reason whose first section link is not
     * the section being shown, otherwise null.
     */
    public static CharSequence getReasonText(FeedItem metadataItem, Section section,
                                             String sectionLinkUsageType, int sourceSectionColor) {
        if (metadataItem.hasReason()) {
            String reasonText = metadataItem.getReason().getText();
            // The reason is expected to carry at least one section link; only the first is used
            // and linked.
            FeedSectionLink reasonSectionLink = metadataItem.getReason().getSectionLinks().get(0);
            if (!section.matchesLink(reasonSectionLink)) {
                // The reason's own text is preferred; the link's referring text is used when it is
                // null.
                return FLTextUtil.linkifyString(reasonText != null ? reasonText : reasonSectionLink.referringText,
                        Collections.singletonList(reasonSectionLink),
                        section, metadataItem.getFlintAd(), sectionLinkUsageType, sourceSectionColor, null);
            }
        }
        return null;
    }

    /**
     * Links the magazine an item was flipped into, only for items whose service equals the string
     * tested; ignoreCurrentSection allows the link even when it points to the section being shown.
     */
    public static CharSequence getMagazineText(FeedItem metadataItem, Section section,
                                               String sectionLinkUsageType, int sourceSectionColor, boolean ignoreCurrentSection) {

        if (metadataItem.getService() != null && metadataItem.getService().equals("flipboard")) {
            FeedSectionLink metadataMagazineLink = metadataItem.getMagazineSectionLink();
            if (metadataMagazineLink != null && (!section.matchesLink(metadataMagazineLink) || ignoreCurrentSection)) {
                return FLTextUtil.linkifyString(metadataMagazineLink.title,
                        Collections.singletonList(metadataMagazineLink),
                        section, metadataItem.getFlintAd(), sectionLinkUsageType, sourceSectionColor, null);
            }
        }

        return null;
    }

    /**
     * Status items always return the author display name. Otherwise the author link's title is
     * used, then the host name, and finally the display name when both are null.
     */
    public static String getAuthorName(FeedItem metadataItem) {
        String authorName = null;
        if (!metadataItem.isStatus()) {
            FeedSectionLink metadataAuthorLink = metadataItem.getAuthorSectionLink();
            if (metadataAuthorLink != null) {
                authorName = metadataAuthorLink.title;
                if (authorName == null) {
                    authorName = getHostName(metadataItem);
                }
            } else {
                authorName = getHostName(metadataItem);
            }
        }
        return authorName == null ? metadataItem.getAuthorDisplayName() : authorName;
    }

    /**
     * Collects commentary entries of type contributor with non-blank names, unless the item hides
     * contributors or the section has no commentaries.
     */
    public static List<Contributor> getContributors(Section section, FeedItem metadataItem) {
        List<Contributor> authorsList = new ArrayList<>();
        if (!metadataItem.getHideContributors() && section != null && section.getCommentaries() != null) {
            for (Commentary c : section.getCommentaries()) {
                String name = c.authorDisplayName;
                Image authorImage = c.authorImage;
                if ("contributor".equals(c.type) && !CommonUtils.isBlank(name)) {
                    Contributor contributor = new Contributor(name, authorImage);
                    String myUserId = FlipboardManager.requireInstance().getCurrentUser().uid;
                    // The current user's entry jumps to the front while the rest keep their
                    // commentary order; the item's own author is put in front of everything
                    // afterwards.
                    if (myUserId.equals(c.userid)) {
                        authorsList.add(0, contributor);
                    } else {
                        authorsList.add(contributor);
                    }
                }
            }
        }

        // Final order: primary item author (when its name is not blank), then the current user,
        // then other contributors.
        String authorName = metadataItem.getPrimaryItem().getAuthorDisplayName();
        Image authorImage = metadataItem.getPrimaryItem().getAuthorImage();
        if (!CommonUtils.isBlank(authorName)) {
            // Author always at the top of the list
            authorsList.add(0, new Contributor(authorName, authorImage));
        }
        return authorsList;
    }

    /**
     * A raw value of exactly 1 uses the singular string; any other value is put into the count
     * format as the metric's value.
     */
    public static String formatMetric(Context context, Metric metric) {
        if (metric.getRaw() == 1) {
            return context.getString(StringRes.count_one);
        }
        return MessageFormatter.format(context.getString(StringRes.count_format), metric.getValue());
    }

    /**
     * Chooses the one or many template by count and fills in the number; returns null for zero or
     * negative counts.
     */
    public static String formatCount(Resources resources, int count, int one, int many) {
        if (count > 0) {
            String template;
            if (count == 1) {
                template = resources.getString(one);
            } else {
                template = resources.getString(many);
            }
            return MessageFormatter.format(template, count);
        }
        return null;
    }

    /**
     * Builds the terms and privacy text from HTML, then swaps each URL span for a ClickableSpan
     * that opens the link through ActivityIntents with its visible text and the given source.
     */
    public static CharSequence linkifyLegalText(Resources r, final String source) {
        final String termsOfUseUrl = ServiceConfig.get().getTermsOfUseURLString();
        final String privacyPolicyUrl = ServiceConfig.get().getPrivacyPolicyURLString();
        CharSequence html = Html.fromHtml(MessageFormatter.format(r.getString(StringRes.legal_text_format),
                termsOfUseUrl, privacyPolicyUrl));
        SpannableStringBuilder s = new SpannableStringBuilder(html);
        // getSpans returns a new array, so adding and removing spans inside the loop does not
        // disturb the iteration.
        for (final URLSpan span : s.getSpans(0, html.length(), URLSpan.class)) {
            int spanStart = s.getSpanStart(span);
            int spanEnd = s.getSpanEnd(span);
            int spanFlags = s.getSpanFlags(span);
            final String linkText = s.subSequence(spanStart, spanEnd).toString();
            final String url = span.getURL();
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    ActivityIntents.openLink(view.getContext(), linkText, url, source);
                }
            };
            // The clickable span keeps the same range and flags, and removing the URL span leaves
            // only the in-app handler for that text.
            s.setSpan(clickable, spanStart, spanEnd, spanFlags);
            s.removeSpan(span);
        }
        return s;
    }

    /**
     * Exactly 1 gets the singular string; 0 and every other count go into the count format in
     * compact form, so 1500 gives "1,500".
     */
    public static String formatLikeCount(Context context, long likesCount) {
        if (likesCount == 1) {
            return context.getString(StringRes.count_one);
        } else {
            return context.getString(StringRes.count_format, formatCompactNumber(likesCount));
        }
    }

    /**
     * Below 1000 the plain number is returned; below 100000 it gets locale grouping, like "12,345"
     * in English; above that it is scaled to a power of 1000 with at most one decimal and a
     * suffix.
     */
    public static String formatCompactNumber(long count) {
        int threshold = 1000;
        long absCount = Math.abs(count);
        if (absCount < threshold) {
            return Long.toString(count);
        } else if (absCount < 100000) {
            return String.format(Locale.getDefault(), "%,d", count);
        } else {
            NumberFormat format = java.text.NumberFormat.getNumberInstance(Locale.getDefault());
            format.setRoundingMode(RoundingMode.HALF_EVEN);
            format.setMinimumFractionDigits(0);
            format.setMaximumFractionDigits(1);

            // exp is floor(log1000 of the magnitude) capped at the suffix count: 1234567 gives exp
            // 2, the value 1.234567 formats as "1.2", and the result is "1.2M"; 250000 gives
            // "250k". The sign of count is kept.
            int exp = Math.min(suffixes.length, (int) (Math.log(absCount) / Math.log(threshold))); // offset by 1 for k
            return MessageFormatter.format("%s%s", format.format(count / Math.pow(1000, exp)), suffixes[exp - 1]);
        }
    }

    /**
     * Prefers the image's own attribution and falls back to the host name.
     */
    public static String getImageAttributionText(FeedItem item) {
        // Check if item has image attribution, use host name otherwise
        String attributionText = item.getImageAttribution() != null ? item.getImageAttribution() : getHostName(item);

        // A blank or null result is returned unformatted instead of being put into the attribution
        // template.
        if (!CommonUtils.isBlank(attributionText)) {
            Resources res = FlipboardManager.requireInstance().getResources2();
            String attributionTextTemplate = res.getString(StringRes.image_attribution_format);
            attributionText = MessageFormatter.format(attributionTextTemplate, attributionText);
        }
        return attributionText;
    }

    /**
     * Build text for social card's item, with clickable links which bind to their respective
     * authors and magazines.
     *
     * @param context - A context to fetch string resources and theme data from.
     * @param item    - {@link FeedItem} to build text for.
     * @return -  Built text, or null if item is null.
     */
    public static CharSequence getSocialCardText(Context context, FeedItem item) {

        if (item == null) {
            return null;
        }

        // Only the links that exist go into the list given to linkifyString, so every author or
        // magazine title that appears in the text can be made clickable.
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        FeedSectionLink magazineSectionLink = item.getMagazineSectionLink();
        List<FeedSectionLink> links = new ArrayList<>();

        if (authorSectionLink != null) {
            links.add(authorSectionLink);
        }
        if (magazineSectionLink != null) {
            links.add(magazineSectionLink);
        }

        String authorLink = authorSectionLink == null ? null : authorSectionLink.title;
        String magazineLink = magazineSectionLink == null ? null : magazineSectionLink.title;
        int sourceSectionColor = AndroidExtensionsKt.getThemeDataValue(context, AttrIds.source_section_color);
        // Both titles give the author-in-magazine text, an author alone gives just the author, and
        // with neither title the item's source domain is shown.
        if (!TextUtils.isEmpty(authorLink) && !TextUtils.isEmpty(magazineLink)) {
            return FLTextUtil.linkifyString(
                    String.format(context.getResources().getString(StringRes.author_in_magazine_format), authorLink, magazineLink),
                    links, null, null, "social_card", sourceSectionColor, null);
        } else if (!TextUtils.isEmpty(authorLink) && TextUtils.isEmpty(magazineLink)) {
            return FLTextUtil.linkifyString(authorLink, links, null, null, "social_card", sourceSectionColor, null);
        } else if (TextUtils.isEmpty(authorLink) && !TextUtils.isEmpty(magazineLink)) {
            // With only a magazine, the source domain takes the author's slot in the same format.
            return FLTextUtil.linkifyString(
                    String.format(context.getResources().getString(StringRes.author_in_magazine_format), item.getSourceDomain(), magazineLink),
                    links, null, null, "social_card", sourceSectionColor, null);
        } else {
            return FLTextUtil.linkifyString(item.getSourceDomain(), links, null, null, "social_card", sourceSectionColor, null);
        }
    }

    /**
     * Builds the byline for items without an author link. Storyboard items get author and date, or
     * host and date; other items join source label, date and author, give the host prefix the
     * medium typeface, and may put the price in front.
     */
    private static CharSequence buildByline(Context context, FeedItem item, boolean includeDate, boolean includeAuthorName) {
        String hostName = getHostName(item);
        String authorName = item.getAuthorDisplayName();

        boolean hasByline = hostName != null;
        boolean hasAuthorName = authorName != null;

        if (item.isStoryboardSection()) {
            CharSequence storyboardDateText;
            String dateText = TimeFormatter.formatSmartTime(context, item.getDateCreated() * 1000L).toString();
            // In the storyboard branch, includeAuthorName is not checked, and the host-plus-date
            // form shows the date even when includeDate is false.
            if (!TextUtils.isEmpty(authorName)) {
                storyboardDateText = MessageFormatter.format(context.getString(StringRes.single_author_format), authorName);
                if (includeDate && !item.hideTimelineDate()) {  // Show date if requested and allowed by item.
                    storyboardDateText = MessageFormatter.format(context.getString(StringRes.two_part_format), storyboardDateText, dateText);
                }
            } else {
                // Presenting the hostname in place of the authorname, always with the date.
                storyboardDateText = MessageFormatter.format(context.getString(StringRes.two_part_format), hostName, dateText);
            }
            return storyboardDateText;
        } else {
            // If we have a byline, and an author name, and the byline is the author name, hide the author name
            if (hasByline && hasAuthorName && authorName.equalsIgnoreCase(hostName)) {
                hasAuthorName = false;
            }


            String sourceLabelText;
            // For this attribution the label is the username plus a suffix; the primary item
            // supplies the name only when the service string matches exactly.
            if (item.isAttributionYouTube()) {
                ItemFromServer primaryItem = item.getPrimaryItem();
                String suffix = context.getString(StringRes.youtube_suffix);
                // Use the primary item's username when the item is from the YouTube service
                String username;
                if(Objects.equals(item.getService(), "youtube")) {
                     username = primaryItem.getAuthorDisplayName();
                } else {
                    username = item.getAuthorDisplayName();
                }
                if (username == null) {
                    username = "";
                }
                // A missing username becomes empty and the result is trimmed, so the label then
                // reduces to the suffix alone.
                sourceLabelText = context.getString(StringRes.username_with_suffix_format, username, suffix).trim();
            } else if (hasByline) {
                sourceLabelText = hostName;
            } else {
                sourceLabelText = null;
            }

            CharSequence finalLabelText;
            // The date goes after the source label, or stands alone when there is no label, unless
            // the caller left it out or the item hides timeline dates.
            if (!includeDate || item.hideTimelineDate()) {
                finalLabelText = sourceLabelText;
            } else {
                CharSequence dateText = TimeFormatter.formatSmartTime(context, item.getDateCreated() * 1000L).toString();
                finalLabelText = !TextUtils.isEmpty(sourceLabelText) ? MessageFormatter.format(context.getString(StringRes.two_part_format), sourceLabelText, dateText) : dateText;
            }
            CharSequence temp;
            // The author is skipped when it equals the host name, ignoring case, or when the
            // caller asked not to include it.
            if (hasAuthorName && includeAuthorName) {
                temp = !TextUtils.isEmpty(finalLabelText) ? MessageFormatter.format(context.getString(StringRes.two_part_format), finalLabelText, authorName) : authorName;
            } else {
                temp = finalLabelText;
            }

            if (hasByline) {
                // The typeface span covers the host name's length from the start of the text.
                temp = colorPrefix(temp, hostName.length());
                String itemPrice = item.getItemPrice();
                // A non-empty price goes in front of the styled byline through the two-part
                // format.
                if (!TextUtils.isEmpty(itemPrice)) {
                    temp = MessageFormatter.format(context.getString(StringRes.two_part_format), itemPrice, temp);
                }
            }
            return temp;
        }
    }

    /**
     * With an author link, builds text from the link title (unless it is the current section),
     * optional date and optional author name, then may link author names; without one it hands off
     * to buildByline. Returns null for a null item.
     */
    public static CharSequence buildSectionLinkText(Context context,
                                                    Section section, FeedItem metadataItem, int sectionColor, boolean useAuthor, boolean searchTab, boolean linkifyAuthor) {
        if (metadataItem == null) {
            return null;
        }

        CharSequence text = null;
        FeedSectionLink metadataAuthorLink = metadataItem.getAuthorSectionLink();
        if (metadataAuthorLink != null) {

            // Titles containing the CDN host are blanked so they count as no title.
            String sectionTitle = metadataAuthorLink.title;
            // Do not use the CDN domain as the section link title.
            if (sectionTitle != null && sectionTitle.contains("cdn.flipboard.com")) {
                sectionTitle = null;
            }
            String authorName = metadataItem.getAuthorDisplayName();

            boolean hasSectionTitle = !TextUtils.isEmpty(sectionTitle);
            boolean hasAuthorName = !TextUtils.isEmpty(authorName);
            // A null section never matches, so the title, and later the linking, is shown.
            boolean sameSection = section != null && section.matchesLink(metadataAuthorLink);

            // if there is a section title and it isn't this section, show that
            if (hasSectionTitle && !sameSection) {
                // An author name identical to the displayed title is dropped so the same text does
                // not appear twice.
                if (hasAuthorName && sectionTitle.equals(authorName)) {
                    hasAuthorName = false;
                }
                text = sectionTitle;
            }


            // useAuthor controls whether the date is shown, and searchTab whether the author name
            // is.
            if (useAuthor && !metadataItem.hideTimelineDate()) {
                CharSequence dateText = TimeFormatter.formatSmartTime(context, metadataItem.getDateCreated() * 1000L).toString();
                text = TextUtils.isEmpty(text) ? dateText : MessageFormatter.format(context.getString(StringRes.two_part_format), text, dateText);
            }

            if (hasAuthorName && searchTab) {
                text = !TextUtils.isEmpty(text) ? MessageFormatter.format(context.getString(StringRes.two_part_format), text, authorName) : authorName;
            }
            if (linkifyAuthor && !TextUtils.isEmpty(text) && !sameSection) {
                // create a colored prefix if we have one
                SpannableString s = colorPrefix(text, hasSectionTitle ? sectionTitle.length() : 0);
                // linkify the author if we have it
                List<FeedSectionLink> authorLinks = new ArrayList<>();
                // Only author links with a remote id are linked; the prefix span above covers
                // exactly the section title, since the text begins with it whenever a title is
                // shown.
                for (FeedSectionLink link : metadataItem.getSectionLinks()) {
                    if (link.isAuthor() && link.remoteid != null) {
                        authorLinks.add(link);
                    }
                }
                text = FLTextUtil.linkifyText(s,
                        authorLinks, section, metadataItem.getFlintAd(), "sectionLink", sectionColor, false, FlipboardManager.requireInstance().getBoldTypeface());
            }
        } else {
            // The flags map onto buildByline's parameters: useAuthor becomes includeDate and
            // searchTab becomes includeAuthorName.
            text = buildByline(context, metadataItem, useAuthor, searchTab);
        }
        return text;
    }

    /**
     * The host display name wins unless it is null or contains the CDN host; otherwise the trimmed
     * source domain is used, which may also be null.
     */
    public static String getHostName(FeedItem item) {
        if (item.getHostDisplayName() != null && !item.getHostDisplayName().contains("cdn.flipboard.com")) {
            return item.getHostDisplayName();
        }

        String srcDomain = getSourceDomain(item);
        if (srcDomain != null) {
            return srcDomain;
        }

        return null;
    }

    /**
     * Single-author sections return only the author, which may be null; an empty author returns
     * the source domain.
     */
    public static String getAuthorAndSource(Section section, FeedItem item) {
        String author = item.getAuthorDisplayName();
        // For single-author sections, show only the author.
        if (section.isSingleAuthor()) {
            return author;
        }

        String source = getSourceDomain(item);
        if (TextUtils.isEmpty(author)) {
            return source;
        }
        // The source is prefixed only when it is not already in the author string: "example.com"
        // and "Staff" give "example.com / Staff".
        if (!TextUtils.isEmpty(source) && !author.contains(source)) {
            return source + " / " + author;
        } else {
            return author;
        }
    }

    /**
     * Puts the author name, followed by a bullet, in front of the stripped excerpt unless it
     * overlaps the name from getAuthorName; with no excerpt the author name alone is returned.
     */
    public static String getExcerptWithAuthor(FeedItem item) {
        String excerpt = item.getStrippedExcerptText();
        String authorName = item.getAuthorDisplayName();
        // getAuthorName falls back to the same display name when no link title or host exists, so
        // in that case the containment test below always drops the author.
        String hostName = getAuthorName(item);

        if (hostName != null && authorName != null) {
            if (hostName.contains(authorName) || authorName.contains(hostName)) {
                authorName = null;
            }
        }

        if (authorName != null) {
            if (excerpt != null) {
                // The bullet separator is added only when an excerpt follows it.
                authorName = authorName + " • ";
                excerpt = authorName + excerpt;
            } else {
                excerpt = authorName;
            }
        }
        return excerpt;
    }
}
