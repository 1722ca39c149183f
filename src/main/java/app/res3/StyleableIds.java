/*
 * Pairs integer arrays of attribute ids with index constants, each giving a position inside one of
 * those arrays. An index field named styleable_A_B holds the position of attribute B within array
 * styleable_A, so it is meaningful only together with that array. The same attribute can sit at
 * different positions in different arrays. A second block re-exports arrays and indexes from
 * R.styleable under their own or shortened names. Everything is static final data read directly,
 * with no methods.
 */
package app.res3;

/**
 * Attribute arrays, each named after the highest attribute id it holds; index fields are named
 * after their array and the attribute id they point to.
 */
public final class StyleableIds {

    /**
     * Index 0 of styleable_7f0404b5. The first element there, 16842901, is 0x01010095: 0x01010000
     * is 16842752, plus 0x95 = 149. Ids whose top byte is 0x01 come from another package than the
     * 0x7f ones and sort ahead of them.
     */
    public static final int styleable_7f0404b5_01010095 = 0;

    /**
     * styleable_7f04019f holds one element, so its only attribute sits at index 0. That attribute
     * is also the array's highest id, which is why both halves of the name match.
     */
    public static final int styleable_7f04019f_7f04019f = 0;

    public static final int styleable_7f0404b5_01010098 = 1;

    /**
     * The index jumps from 1 to 8 because the name follows element 8 of styleable_7f0404b5. That
     * element is 16843087, which is 0x0101014f (16842752 + 335).
     */
    public static final int styleable_7f0404b5_0101014f = 8;

    /**
     * Index fields of different arrays are interleaved, so group them by the array part of the
     * name. In styleable_7f040538, 16842901 again sits at 0.
     */
    public static final int styleable_7f040538_01010095 = 0;

    public static final int styleable_7f0404b5_01010153 = 9;

    public static final int styleable_7f040538_7f04029d = 1;

    public static final int styleable_7f0404b5_01010154 = 10;

    public static final int styleable_7f040538_7f040425 = 2;

    public static final int styleable_7f0404b5_01010156 = 11;

    public static final int styleable_7f040538_7f040537 = 3;

    public static final int styleable_7f0404b5_01010161 = 12;

    public static final int styleable_7f040538_7f040538 = 4;

    public static final int styleable_7f0404b5_01010162 = 13;

    public static final int styleable_7f0404b5_01010163 = 14;

    public static final int styleable_7f04052e_7f0401f9 = 0;

    public static final int styleable_7f0404b5_01010164 = 15;

    public static final int styleable_7f04052e_7f0403d7 = 1;

    public static final int styleable_7f0404b5_01010218 = 16;

    public static final int styleable_7f04052e_7f0403d8 = 2;

    /**
     * Attribute 0x7f04021e (2130968576 + 542 = 2130969118) is index 17 here, index 8 in
     * styleable_7f04051b and index 0 in styleable_7f04021e. An index therefore has to be used with
     * the array named in its own field.
     */
    public static final int styleable_7f0404b5_7f04021e = 17;

    public static final int styleable_7f04052e_7f04052d = 3;

    /**
     * Index 19 holds 2130969276, which is 0x7f0402bc. Position 18 of the same array is still an
     * element and counts toward this position.
     */
    public static final int styleable_7f0404b5_7f0402bc = 19;

    public static final int styleable_7f04052e_7f04052e = 4;

    /**
     * Each literal array is sorted ascending and named after its highest id, so the index whose
     * name repeats the array id is the last slot. In the 21-element styleable_7f0404b5 that slot
     * is 20.
     */
    public static final int styleable_7f0404b5_7f0404b5 = 20;

    public static final int styleable_7f04021e_7f04021e = 0;

    public static final int styleable_7f04050d_7f040163 = 0;

    public static final int styleable_7f04050d_7f0401a4 = 1;

    public static final int styleable_7f04050d_7f0401a6 = 2;

    public static final int styleable_7f04050d_7f0401a8 = 3;

    public static final int styleable_7f04050d_7f04023d = 4;

    /**
     * Attribute 0x7f04029c is index 5 in styleable_7f04050d but index 0 in styleable_7f04043e,
     * another case where the array decides the position.
     */
    public static final int styleable_7f04050d_7f04029c = 5;

    public static final int styleable_7f04050d_7f040435 = 6;

    public static final int styleable_7f04050d_7f0404ab = 7;

    public static final int styleable_7f04050d_7f04050c = 8;

    public static final int styleable_7f0401fe_7f0401fe = 0;

    public static final int styleable_7f04050d_7f04050d = 9;

    public static final int styleable_7f04043c_7f04043c = 0;

    /**
     * 0x7f040000 itself, 2130968576, is the first element of styleable_7f040047, so an entry part
     * of zero is valid.
     */
    public static final int styleable_7f040047_7f040000 = 0;

    public static final int styleable_7f040047_7f040001 = 1;

    public static final int styleable_7f0402b5_7f040298 = 0;

    public static final int styleable_7f040047_7f040047 = 2;

    public static final int styleable_7f0402b5_7f0402a2 = 1;

    public static final int styleable_7f0402b5_7f0402ad = 2;

    public static final int styleable_7f0402b5_7f0402b5 = 3;

    public static final int styleable_7f04051b_01010095 = 0;

    public static final int styleable_7f04051b_01010098 = 1;

    public static final int styleable_7f04051b_01010119 = 2;

    public static final int styleable_7f0404fe_7f0404fd = 0;

    public static final int styleable_7f04051b_0101014f = 3;

    public static final int styleable_7f0404fe_7f0404fe = 1;

    public static final int styleable_7f04051b_01010171 = 4;

    public static final int styleable_7f04051b_0101038c = 5;

    public static final int styleable_7f04043e_7f04029c = 0;

    public static final int styleable_7f04051b_7f04005e = 6;

    public static final int styleable_7f04043e_7f040432 = 1;

    public static final int styleable_7f04051b_7f0400e2 = 7;

    public static final int styleable_7f04043e_7f04043e = 2;

    public static final int styleable_7f04051b_7f04021e = 8;

    public static final int styleable_7f04051b_7f04027d = 9;

    public static final int styleable_7f04051b_7f040282 = 10;

    public static final int styleable_7f04039b_7f04004b = 0;

    public static final int styleable_7f04051b_7f040284 = 11;

    public static final int styleable_7f04039b_7f040179 = 1;

    public static final int styleable_7f04051b_7f040407 = 12;

    public static final int styleable_7f04039b_7f040327 = 2;

    /**
     * Last slot of the 14-element styleable_7f04051b. 2130969883 - 2130968576 = 1307 = 0x51b
     * matches the array's name.
     */
    public static final int styleable_7f04051b_7f04051b = 13;

    public static final int styleable_7f04039b_7f04039b = 3;

    public static final int styleable_7f04053c_01010119 = 0;

    public static final int styleable_7f040535_7f040533 = 0;

    public static final int styleable_7f04053c_01010198 = 1;

    public static final int styleable_7f040535_7f040534 = 1;

    public static final int styleable_7f04053c_7f04053c = 2;

    /**
     * Each literal array below is in ascending order, so its last element is the id in its name:
     * 2130969086 - 2130968576 = 510 = 0x1fe. Inserting or removing an element shifts every index
     * field after that point and can change the name.
     */
    public static final int[] styleable_7f0401fe = {
        2130969086
    };

    public static final int[] styleable_7f04043c = {
        2130969660
    };

    public static final int[] styleable_7f0402b5 = {
        2130969240, 2130969250, 2130969261, 2130969269
    };

    /**
     * The array has 29 elements, up to 2130969882 = 2130968576 + 1306, which is 0x7f04051a.
     */
    public static final int[] styleable_7f04051a = {
        2130968661, 2130968667, 2130968774, 2130968778, 2130968987, 2130968988, 2130968997, 2130969148, 2130969218, 2130969246,
        2130969510, 2130969511, 2130969525, 2130969601, 2130969731, 2130969732, 2130969733, 2130969734, 2130969821, 2130969822,
        2130969823, 2130969824, 2130969825, 2130969826, 2130969827, 2130969829, 2130969830, 2130969872, 2130969882};

    public static final int[] styleable_7f0404fe = {
        2130969853, 2130969854
    };

    public static final int[] styleable_7f04043e = {
        2130969244, 2130969650, 2130969662
    };

    public static final int[] styleable_7f040544 = {
        2130968639, 2130969056, 2130969924
    };

    public static final int[] styleable_7f04039b = {
        2130968651, 2130968953, 2130969383, 2130969499
    };

    public static final int[] styleable_7f040535 = {
        2130969907, 2130969908, 2130969909
    };

    /**
     * Seventeen ids from package 0x01 precede four from 0x7f, so the app attributes here start at
     * index 17.
     */
    public static final int[] styleable_7f0404b5 = {
        16842901, 16842904, 16842927, 16842965, 16842966, 16842967, 16842968, 16842969, 16843087, 16843091, 16843092, 16843094,
        16843105, 16843106, 16843107, 16843108, 16843288, 2130969118, 2130969140, 2130969276, 2130969781};

    public static final int[] styleable_7f04021e = {
        2130969118
    };

    public static final int[] styleable_7f04050d = {
        2130968931, 2130968996, 2130968998, 2130969000, 2130969149, 2130969244, 2130969653, 2130969771, 2130969868, 2130969869
    };

    public static final int[] styleable_7f040047 = {
        2130968576, 2130968577, 2130968647
    };

    public static final int[] styleable_7f040437 = {
        2130969654, 2130969655
    };

    /**
     * Six 0x01-package ids come first, so the first 0x7f id, 2130968670 (0x7f04005e), is index 6,
     * as the matching field records.
     */
    public static final int[] styleable_7f04051b = {
        16842901, 16842904, 16843033, 16843087, 16843121, 16843660, 2130968670, 2130968802, 2130969118, 2130969213, 2130969218,
        2130969220, 2130969607, 2130969883
    };

    /**
     * 16843033 (0x01010119) leads this array and also sits at index 2 of styleable_7f04051b. The
     * position depends on the array, not on the attribute.
     */
    public static final int[] styleable_7f04053c = {
        16843033, 16843160, 2130969916
    };

    public static final int[] styleable_7f04019f = {
        2130968991
    };

    public static final int[] styleable_7f040538 = {
        16842901, 2130969245, 2130969637, 2130969911, 2130969912
    };

    public static final int[] styleable_7f04052e = {
        2130969081, 2130969559, 2130969560, 2130969901, 2130969902
    };

    /**
     * From here on the fields alias R.styleable. Each int[] field holds the same array object as
     * its R counterpart, not a copy, because Java assigns array references.
     */
    public static final int[] DiscoveryModuleView = R.styleable.DiscoveryModuleView;

    /**
     * Index aliases keep R's ArrayName_attr form, so DiscoveryModuleView_itemSpacing pairs with
     * the DiscoveryModuleView array just above.
     */
    public static final int DiscoveryModuleView_itemSpacing = R.styleable.DiscoveryModuleView_itemSpacing;

    public static final int DiscoveryModuleView_tileType = R.styleable.DiscoveryModuleView_tileType;

    public static final int[] FLFlippableVideoView = R.styleable.FLFlippableVideoView;

    public static final int FLFlippableVideoView_autoPlay = R.styleable.FLFlippableVideoView_autoPlay;

    public static final int FLFlippableVideoView_cropToFit = R.styleable.FLFlippableVideoView_cropToFit;

    public static final int FLFlippableVideoView_looping = R.styleable.FLFlippableVideoView_looping;

    public static final int FLFlippableVideoView_muted = R.styleable.FLFlippableVideoView_muted;

    public static final int[] FLMentionEditText = R.styleable.FLMentionEditText;

    public static final int FLMentionEditText_typeface = R.styleable.FLMentionEditText_typeface;

    public static final int[] FLStaticTextView = R.styleable.FLStaticTextView;

    /**
     * The FLStaticTextView index fields all read from R.styleable. Their positions come from R,
     * not from the literal arrays above.
     */
    public static final int FLStaticTextView_font = R.styleable.FLStaticTextView_font;

    public static final int FLStaticTextView_lineSpacingMultiplier = R.styleable.FLStaticTextView_lineSpacingMultiplier;

    public static final int FLStaticTextView_lines = R.styleable.FLStaticTextView_lines;

    public static final int FLStaticTextView_maxLines = R.styleable.FLStaticTextView_maxLines;

    public static final int FLStaticTextView_minLines = R.styleable.FLStaticTextView_minLines;

    public static final int FLStaticTextView_rtlAlignment = R.styleable.FLStaticTextView_rtlAlignment;

    public static final int FLStaticTextView_shadowColor = R.styleable.FLStaticTextView_shadowColor;

    public static final int FLStaticTextView_shadowDx = R.styleable.FLStaticTextView_shadowDx;

    public static final int FLStaticTextView_shadowDy = R.styleable.FLStaticTextView_shadowDy;

    public static final int FLStaticTextView_shadowRadius = R.styleable.FLStaticTextView_shadowRadius;

    public static final int FLStaticTextView_text = R.styleable.FLStaticTextView_text;

    public static final int FLStaticTextView_textAlignment = R.styleable.FLStaticTextView_textAlignment;

    public static final int FLStaticTextView_textColor = R.styleable.FLStaticTextView_textColor;

    public static final int FLStaticTextView_textSize = R.styleable.FLStaticTextView_textSize;

    /**
     * FixedAspectRatioFrameLayout is re-exported here, but its index fields appear further down
     * under shortened names.
     */
    public static final int[] FixedAspectRatioFrameLayout = R.styleable.FixedAspectRatioFrameLayout;

    public static final int[] FontAttrs = R.styleable.FontAttrs;

    public static final int[] IconButton = R.styleable.IconButton;

    public static final int IconButton_backgroundTintColor = R.styleable.IconButton_backgroundTintColor;

    public static final int IconButton_centerIconAndTextTogether = R.styleable.IconButton_centerIconAndTextTogether;

    public static final int IconButton_icon = R.styleable.IconButton_icon;

    public static final int IconButton_iconColor = R.styleable.IconButton_iconColor;

    public static final int IconButton_iconHeight = R.styleable.IconButton_iconHeight;

    public static final int IconButton_iconRightMargin = R.styleable.IconButton_iconRightMargin;

    public static final int IconButton_iconWidth = R.styleable.IconButton_iconWidth;

    public static final int IconButton_pressedTintColor = R.styleable.IconButton_pressedTintColor;

    public static final int IconButton_removeSideMargins = R.styleable.IconButton_removeSideMargins;

    public static final int IconButton_text = R.styleable.IconButton_text;

    public static final int IconButton_textAllCaps = R.styleable.IconButton_textAllCaps;

    public static final int IconButton_textColor = R.styleable.IconButton_textColor;

    public static final int IconButton_textSize = R.styleable.IconButton_textSize;

    public static final int IconButton_typeface = R.styleable.IconButton_typeface;

    /**
     * The SearchAttrs array aliased here pairs with showClearIcon and useAltIcons near the end of
     * the class.
     */
    public static final int[] SearchAttrs = R.styleable.SearchAttrs;

    public static final int[] StandardSquareTile = R.styleable.StandardSquareTile;

    public static final int StandardSquareTile_dimensionConstrained = R.styleable.StandardSquareTile_dimensionConstrained;

    public static final int[] TopicTagView = R.styleable.TopicTagView;

    public static final int TopicTagView_defaultBackground = R.styleable.TopicTagView_defaultBackground;

    public static final int TopicTagView_invertedBackground = R.styleable.TopicTagView_invertedBackground;

    public static final int TopicTagView_selectedBackground = R.styleable.TopicTagView_selectedBackground;

    public static final int TopicTagView_textColor = R.styleable.TopicTagView_textColor;

    public static final int TopicTagView_textSize = R.styleable.TopicTagView_textSize;

    public static final int[] TriangleView = R.styleable.TriangleView;

    public static final int TriangleView_alignment = R.styleable.TriangleView_alignment;

    public static final int TriangleView_baseSize = R.styleable.TriangleView_baseSize;

    public static final int TriangleView_crossSize = R.styleable.TriangleView_crossSize;

    public static final int TriangleView_fillColor = R.styleable.TriangleView_fillColor;

    public static final int TriangleView_pointDirection = R.styleable.TriangleView_pointDirection;

    /**
     * Short names drop the array part. aspectRatio, maxHeight and maxWidth index into
     * FixedAspectRatioFrameLayout, and fontName indexes into FontAttrs, so the pairing has to be
     * read from the right-hand side.
     */
    public static final int aspectRatio = R.styleable.FixedAspectRatioFrameLayout_aspectRatio;

    public static final int[] attributionSmall = R.styleable.attributionSmall;

    /**
     * The value is R.styleable.attributionSmall_compact, an index into the attributionSmall array
     * declared just above.
     */
    public static final int attributionSmallCompact = R.styleable.attributionSmall_compact;

    public static final int fontName = R.styleable.FontAttrs_fontName;

    public static final int maxHeight = R.styleable.FixedAspectRatioFrameLayout_maxHeight;

    public static final int maxWidth = R.styleable.FixedAspectRatioFrameLayout_maxWidth;

    /**
     * The index showClearIcon belongs to SearchAttrs, as does useAltIcons below; neither name
     * shows this.
     */
    public static final int showClearIcon = R.styleable.SearchAttrs_showClearIcon;

    public static final int useAltIcons = R.styleable.SearchAttrs_useAltIcons;
}
