/*
 * Declares integer constants that identify string and layout resources, read directly as static
 * final int fields by code elsewhere. The first block assigns literal values whose hexadecimal
 * form matches the suffix of each name. The second block copies entries of R.string and R.layout
 * under the same names, so both kinds of id sit side by side in one class. There are no methods,
 * no state that changes and no call order to respect.
 */
package app.res3;

/** Resource ids, each named after its hexadecimal value. */
public final class StringIds {

    /**
     * Worked check of the naming rule: 0x7f0d0000 is 2131558400, and adding 0x3c (60) gives
     * 2131558460, the value here. A value edited without its name, or a name without its value,
     * leaves the two out of step, and nothing in the class would detect it.
     */
    public static final int string_7f0d003c = 2131558460;

    /**
     * Fields are interleaved rather than sorted by value. Here 0x99 is 153, giving 2131558553, and
     * the next field jumps to 0x126. Java attaches no meaning to the declaration order of constant
     * fields, so they can be moved without changing any value.
     */
    public static final int string_7f0d0099 = 2131558553;

    /**
     * In the standard Android id layout the top byte (0x7f) is the package, the next byte (0x0d)
     * is the resource type and the low 16 bits are the entry. Every literal field here has a name
     * starting with 7f0d, so the fields differ only in entry. This one is entry 0x126 = 294, and
     * 2131558400 + 294 = 2131558694.
     */
    public static final int string_7f0d0126 = 2131558694;

    /**
     * 0x1a9 is 425, and 2131558400 + 425 = 2131558825. The entry parts named in this block stay
     * far below 0xffff, so none of these sums carries into the type byte.
     */
    public static final int string_7f0d01a9 = 2131558825;

    /**
     * 0x1f6 is 502, giving 2131558902. By their names all literal ids in this block fall between
     * 0x7f0d0000 and 0x7f0dffff, which is one type's id range.
     */
    public static final int string_7f0d01f6 = 2131558902;

    /**
     * 0x249 = 585 gives 2131558985. With 0x7f as the top byte the sign bit is clear, so these ids
     * are positive ints, and comparing them as int orders them the same way as their hex values.
     */
    public static final int string_7f0d0249 = 2131558985;

    /**
     * Entries need not be consecutive. This one is 0x3e (2131558462) and the first field was 0x3c,
     * and nothing in the class relies on a gap being filled.
     */
    public static final int string_7f0d003e = 2131558462;

    public static final int string_7f0d009a = 2131558554;

    public static final int string_7f0d0127 = 2131558695;

    public static final int string_7f0d01aa = 2131558826;

    /**
     * 0x1f7 is 503, one more than the field two rows up. Its value 2131558903 is likewise one more
     * than 2131558902.
     */
    public static final int string_7f0d01f7 = 2131558903;

    public static final int string_7f0d024a = 2131558986;

    public static final int string_7f0d003f = 2131558463;

    public static final int string_7f0d009b = 2131558555;

    public static final int string_7f0d0128 = 2131558696;

    public static final int string_7f0d01ad = 2131558829;

    public static final int string_7f0d01f8 = 2131558904;

    public static final int string_7f0d024b = 2131558987;

    /**
     * 0x40 = 64, so the value is 2131558400 + 64 = 2131558464. The suffix always has four hex
     * digits, with zeros on the left, so a name's length never varies with the size of the entry.
     */
    public static final int string_7f0d0040 = 2131558464;

    public static final int string_7f0d009c = 2131558556;

    public static final int string_7f0d0129 = 2131558697;

    public static final int string_7f0d01ae = 2131558830;

    public static final int string_7f0d01f9 = 2131558905;

    public static final int string_7f0d024c = 2131558988;

    public static final int string_7f0d0041 = 2131558465;

    public static final int string_7f0d009d = 2131558557;

    public static final int string_7f0d012a = 2131558698;

    public static final int string_7f0d01af = 2131558831;

    public static final int string_7f0d01fa = 2131558906;

    public static final int string_7f0d024d = 2131558989;

    public static final int string_7f0d0042 = 2131558466;

    /**
     * 0x9f = 159 gives 2131558559. Java rejects a second field with the same name but accepts a
     * second field with the same value, so a repeated value would compile without any warning.
     * Search for the hex suffix before adding an entry.
     */
    public static final int string_7f0d009f = 2131558559;

    public static final int string_7f0d012b = 2131558699;

    public static final int string_7f0d01b0 = 2131558832;

    public static final int string_7f0d01fb = 2131558907;

    public static final int string_7f0d024e = 2131558990;

    public static final int string_7f0d0043 = 2131558467;

    public static final int string_7f0d00a0 = 2131558560;

    public static final int string_7f0d012c = 2131558700;

    public static final int string_7f0d01b2 = 2131558834;

    public static final int string_7f0d01fc = 2131558908;

    public static final int string_7f0d024f = 2131558991;

    public static final int string_7f0d0044 = 2131558468;

    public static final int string_7f0d00a1 = 2131558561;

    public static final int string_7f0d012d = 2131558701;

    public static final int string_7f0d01b3 = 2131558835;

    public static final int string_7f0d01fd = 2131558909;

    public static final int string_7f0d0250 = 2131558992;

    public static final int string_7f0d0045 = 2131558469;

    public static final int string_7f0d00a2 = 2131558562;

    public static final int string_7f0d012e = 2131558702;

    public static final int string_7f0d01b4 = 2131558836;

    public static final int string_7f0d01fe = 2131558910;

    public static final int string_7f0d0251 = 2131558993;

    public static final int string_7f0d0046 = 2131558470;

    public static final int string_7f0d00a3 = 2131558563;

    public static final int string_7f0d012f = 2131558703;

    public static final int string_7f0d01b5 = 2131558837;

    public static final int string_7f0d01ff = 2131558911;

    public static final int string_7f0d0252 = 2131558994;

    public static final int string_7f0d0047 = 2131558471;

    /**
     * 0xb1 is 177, and 2131558400 + 177 = 2131558577. Java identifiers are case-sensitive, so
     * string_7f0d00B1 would be a different field from this one. Keep the lowercase hex form when
     * adding fields.
     */
    public static final int string_7f0d00b1 = 2131558577;

    public static final int string_7f0d0130 = 2131558704;

    public static final int string_7f0d01b7 = 2131558839;

    public static final int string_7f0d0200 = 2131558912;

    public static final int string_7f0d0253 = 2131558995;

    public static final int string_7f0d0048 = 2131558472;

    public static final int string_7f0d00b2 = 2131558578;

    public static final int string_7f0d0131 = 2131558705;

    public static final int string_7f0d01b8 = 2131558840;

    public static final int string_7f0d0201 = 2131558913;

    public static final int string_7f0d0255 = 2131558997;

    public static final int string_7f0d0049 = 2131558473;

    public static final int string_7f0d00b3 = 2131558579;

    public static final int string_7f0d0132 = 2131558706;

    public static final int string_7f0d01b9 = 2131558841;

    public static final int string_7f0d0202 = 2131558914;

    public static final int string_7f0d0256 = 2131558998;

    public static final int string_7f0d004a = 2131558474;

    public static final int string_7f0d00b4 = 2131558580;

    public static final int string_7f0d0133 = 2131558707;

    public static final int string_7f0d01ba = 2131558842;

    public static final int string_7f0d0203 = 2131558915;

    public static final int string_7f0d0257 = 2131558999;

    public static final int string_7f0d004b = 2131558475;

    public static final int string_7f0d00b5 = 2131558581;

    public static final int string_7f0d0134 = 2131558708;

    public static final int string_7f0d01bb = 2131558843;

    public static final int string_7f0d0204 = 2131558916;

    /**
     * 0x258 = 600, giving 2131559000, a convenient point for checking others: 0x259 below is
     * 2131559001.
     */
    public static final int string_7f0d0258 = 2131559000;

    public static final int string_7f0d004c = 2131558476;

    public static final int string_7f0d00b6 = 2131558582;

    public static final int string_7f0d0135 = 2131558709;

    public static final int string_7f0d01bc = 2131558844;

    public static final int string_7f0d0205 = 2131558917;

    public static final int string_7f0d0259 = 2131559001;

    public static final int string_7f0d004d = 2131558477;

    public static final int string_7f0d00b7 = 2131558583;

    public static final int string_7f0d0136 = 2131558710;

    public static final int string_7f0d01bd = 2131558845;

    /**
     * 0x20a is 522, so 2131558400 + 522 = 2131558922. A hex letter in the suffix changes only the
     * entry digits, never the 0x7f0d prefix.
     */
    public static final int string_7f0d020a = 2131558922;

    public static final int string_7f0d025a = 2131559002;

    public static final int string_7f0d004e = 2131558478;

    public static final int string_7f0d00b8 = 2131558584;

    public static final int string_7f0d0137 = 2131558711;

    public static final int string_7f0d01be = 2131558846;

    public static final int string_7f0d020b = 2131558923;

    public static final int string_7f0d025c = 2131559004;

    public static final int string_7f0d004f = 2131558479;

    public static final int string_7f0d00b9 = 2131558585;

    public static final int string_7f0d0138 = 2131558712;

    public static final int string_7f0d01bf = 2131558847;

    public static final int string_7f0d020c = 2131558924;

    public static final int string_7f0d025d = 2131559005;

    public static final int string_7f0d0050 = 2131558480;

    public static final int string_7f0d00ba = 2131558586;

    public static final int string_7f0d0139 = 2131558713;

    public static final int string_7f0d01c1 = 2131558849;

    public static final int string_7f0d020e = 2131558926;

    public static final int string_7f0d025e = 2131559006;

    /**
     * 0x62 = 98 gives 2131558498. Rows in this grid do not share an entry range: this row starts
     * at 0x62, while the row above started at 0x50.
     */
    public static final int string_7f0d0062 = 2131558498;

    public static final int string_7f0d00bb = 2131558587;

    public static final int string_7f0d013a = 2131558714;

    public static final int string_7f0d01c2 = 2131558850;

    public static final int string_7f0d020f = 2131558927;

    public static final int string_7f0d025f = 2131559007;

    public static final int string_7f0d006a = 2131558506;

    public static final int string_7f0d00bc = 2131558588;

    public static final int string_7f0d013b = 2131558715;

    public static final int string_7f0d01c3 = 2131558851;

    public static final int string_7f0d0210 = 2131558928;

    public static final int string_7f0d0260 = 2131559008;

    public static final int string_7f0d006b = 2131558507;

    public static final int string_7f0d00bd = 2131558589;

    public static final int string_7f0d013c = 2131558716;

    public static final int string_7f0d01c4 = 2131558852;

    public static final int string_7f0d0217 = 2131558935;

    public static final int string_7f0d0261 = 2131559009;

    public static final int string_7f0d006c = 2131558508;

    public static final int string_7f0d00be = 2131558590;

    public static final int string_7f0d013d = 2131558717;

    public static final int string_7f0d01c5 = 2131558853;

    public static final int string_7f0d0218 = 2131558936;

    public static final int string_7f0d0262 = 2131559010;

    public static final int string_7f0d006d = 2131558509;

    public static final int string_7f0d00bf = 2131558591;

    public static final int string_7f0d013e = 2131558718;

    public static final int string_7f0d01c6 = 2131558854;

    public static final int string_7f0d0219 = 2131558937;

    public static final int string_7f0d0263 = 2131559011;

    public static final int string_7f0d006e = 2131558510;

    public static final int string_7f0d00c0 = 2131558592;

    public static final int string_7f0d013f = 2131558719;

    public static final int string_7f0d01d3 = 2131558867;

    public static final int string_7f0d021a = 2131558938;

    public static final int string_7f0d0268 = 2131559016;

    /**
     * 0x1c = 28 gives 2131558428. Judged by the names, this is the smallest entry among the
     * literal fields.
     */
    public static final int string_7f0d001c = 2131558428;

    public static final int string_7f0d006f = 2131558511;

    public static final int string_7f0d00c1 = 2131558593;

    public static final int string_7f0d0140 = 2131558720;

    public static final int string_7f0d01d4 = 2131558868;

    public static final int string_7f0d021b = 2131558939;

    public static final int string_7f0d0269 = 2131559017;

    public static final int string_7f0d0020 = 2131558432;

    public static final int string_7f0d0070 = 2131558512;

    public static final int string_7f0d00c2 = 2131558594;

    public static final int string_7f0d0141 = 2131558721;

    public static final int string_7f0d01d5 = 2131558869;

    public static final int string_7f0d021c = 2131558940;

    /**
     * 0x26a = 618 gives 2131559018. Judged by the names, this is the largest entry among the
     * literal fields, so the literal ids run from 2131558428 to 2131559018.
     */
    public static final int string_7f0d026a = 2131559018;

    public static final int string_7f0d0022 = 2131558434;

    public static final int string_7f0d0071 = 2131558513;

    public static final int string_7f0d00c3 = 2131558595;

    public static final int string_7f0d0142 = 2131558722;

    public static final int string_7f0d01da = 2131558874;

    public static final int string_7f0d021d = 2131558941;

    public static final int string_7f0d0023 = 2131558435;

    public static final int string_7f0d0072 = 2131558514;

    public static final int string_7f0d00c4 = 2131558596;

    public static final int string_7f0d0143 = 2131558723;

    public static final int string_7f0d01db = 2131558875;

    public static final int string_7f0d021e = 2131558942;

    public static final int string_7f0d0024 = 2131558436;

    public static final int string_7f0d0073 = 2131558515;

    public static final int string_7f0d00c5 = 2131558597;

    public static final int string_7f0d0146 = 2131558726;

    public static final int string_7f0d01dd = 2131558877;

    public static final int string_7f0d021f = 2131558943;

    public static final int string_7f0d0025 = 2131558437;

    public static final int string_7f0d0074 = 2131558516;

    public static final int string_7f0d00c6 = 2131558598;

    public static final int string_7f0d0149 = 2131558729;

    public static final int string_7f0d01de = 2131558878;

    public static final int string_7f0d0220 = 2131558944;

    public static final int string_7f0d0026 = 2131558438;

    public static final int string_7f0d0075 = 2131558517;

    /**
     * 0xc8 is 200, so 2131558400 + 200 = 2131558600.
     */
    public static final int string_7f0d00c8 = 2131558600;

    public static final int string_7f0d014a = 2131558730;

    public static final int string_7f0d01df = 2131558879;

    public static final int string_7f0d0221 = 2131558945;

    public static final int string_7f0d0027 = 2131558439;

    public static final int string_7f0d0076 = 2131558518;

    public static final int string_7f0d00c9 = 2131558601;

    public static final int string_7f0d014b = 2131558731;

    public static final int string_7f0d01e0 = 2131558880;

    public static final int string_7f0d0224 = 2131558948;

    public static final int string_7f0d0028 = 2131558440;

    public static final int string_7f0d0077 = 2131558519;

    public static final int string_7f0d00ca = 2131558602;

    public static final int string_7f0d014c = 2131558732;

    public static final int string_7f0d01e1 = 2131558881;

    public static final int string_7f0d0225 = 2131558949;

    public static final int string_7f0d0029 = 2131558441;

    public static final int string_7f0d0078 = 2131558520;

    public static final int string_7f0d00cc = 2131558604;

    public static final int string_7f0d014d = 2131558733;

    public static final int string_7f0d01e2 = 2131558882;

    public static final int string_7f0d0226 = 2131558950;

    public static final int string_7f0d002a = 2131558442;

    public static final int string_7f0d0079 = 2131558521;

    public static final int string_7f0d00cd = 2131558605;

    /**
     * 0x167 = 359 gives 2131558759. A value can be checked by subtracting 2131558400 and
     * converting the remainder to hex: 359 is 0x167.
     */
    public static final int string_7f0d0167 = 2131558759;

    public static final int string_7f0d01e4 = 2131558884;

    public static final int string_7f0d0227 = 2131558951;

    public static final int string_7f0d002b = 2131558443;

    public static final int string_7f0d007a = 2131558522;

    public static final int string_7f0d00ce = 2131558606;

    /**
     * 0x186 is 390, so the value is 2131558790.
     */
    public static final int string_7f0d0186 = 2131558790;

    public static final int string_7f0d01e5 = 2131558885;

    public static final int string_7f0d0228 = 2131558952;

    public static final int string_7f0d002c = 2131558444;

    public static final int string_7f0d007b = 2131558523;

    public static final int string_7f0d00cf = 2131558607;

    public static final int string_7f0d0187 = 2131558791;

    public static final int string_7f0d01e6 = 2131558886;

    public static final int string_7f0d0229 = 2131558953;

    public static final int string_7f0d002d = 2131558445;

    public static final int string_7f0d007c = 2131558524;

    public static final int string_7f0d00d0 = 2131558608;

    public static final int string_7f0d0197 = 2131558807;

    public static final int string_7f0d01e7 = 2131558887;

    public static final int string_7f0d022a = 2131558954;

    public static final int string_7f0d002e = 2131558446;

    public static final int string_7f0d007d = 2131558525;

    public static final int string_7f0d00d1 = 2131558609;

    public static final int string_7f0d0199 = 2131558809;

    public static final int string_7f0d01ea = 2131558890;

    public static final int string_7f0d022b = 2131558955;

    public static final int string_7f0d002f = 2131558447;

    public static final int string_7f0d007e = 2131558526;

    public static final int string_7f0d00d2 = 2131558610;

    public static final int string_7f0d019a = 2131558810;

    public static final int string_7f0d01eb = 2131558891;

    public static final int string_7f0d022c = 2131558956;

    public static final int string_7f0d0030 = 2131558448;

    public static final int string_7f0d007f = 2131558527;

    public static final int string_7f0d00d3 = 2131558611;

    public static final int string_7f0d019d = 2131558813;

    public static final int string_7f0d01ec = 2131558892;

    public static final int string_7f0d022d = 2131558957;

    public static final int string_7f0d0031 = 2131558449;

    public static final int string_7f0d0080 = 2131558528;

    public static final int string_7f0d00d4 = 2131558612;

    public static final int string_7f0d019e = 2131558814;

    public static final int string_7f0d01ed = 2131558893;

    public static final int string_7f0d022f = 2131558959;

    public static final int string_7f0d0032 = 2131558450;

    public static final int string_7f0d0081 = 2131558529;

    public static final int string_7f0d00d5 = 2131558613;

    public static final int string_7f0d019f = 2131558815;

    public static final int string_7f0d01ee = 2131558894;

    public static final int string_7f0d0231 = 2131558961;

    public static final int string_7f0d0033 = 2131558451;

    public static final int string_7f0d0082 = 2131558530;

    public static final int string_7f0d00d7 = 2131558615;

    public static final int string_7f0d01a0 = 2131558816;

    public static final int string_7f0d01ef = 2131558895;

    public static final int string_7f0d0232 = 2131558962;

    public static final int string_7f0d0034 = 2131558452;

    public static final int string_7f0d0083 = 2131558531;

    public static final int string_7f0d00d8 = 2131558616;

    public static final int string_7f0d01a1 = 2131558817;

    public static final int string_7f0d01f0 = 2131558896;

    public static final int string_7f0d0233 = 2131558963;

    public static final int string_7f0d0035 = 2131558453;

    public static final int string_7f0d0084 = 2131558532;

    /**
     * 0x11f = 287 gives 2131558687. Subtracting 2131558400 and reading 287 as 0x11f confirms the
     * name.
     */
    public static final int string_7f0d011f = 2131558687;

    public static final int string_7f0d01a2 = 2131558818;

    public static final int string_7f0d01f1 = 2131558897;

    public static final int string_7f0d0234 = 2131558964;

    public static final int string_7f0d0036 = 2131558454;

    public static final int string_7f0d0085 = 2131558533;

    public static final int string_7f0d0122 = 2131558690;

    public static final int string_7f0d01a3 = 2131558819;

    public static final int string_7f0d01f2 = 2131558898;

    public static final int string_7f0d0235 = 2131558965;

    public static final int string_7f0d0037 = 2131558455;

    public static final int string_7f0d0086 = 2131558534;

    public static final int string_7f0d0123 = 2131558691;

    public static final int string_7f0d01a6 = 2131558822;

    public static final int string_7f0d01f3 = 2131558899;

    public static final int string_7f0d0245 = 2131558981;

    public static final int string_7f0d0038 = 2131558456;

    public static final int string_7f0d0088 = 2131558536;

    public static final int string_7f0d0124 = 2131558692;

    public static final int string_7f0d01a7 = 2131558823;

    public static final int string_7f0d01f4 = 2131558900;

    public static final int string_7f0d0246 = 2131558982;

    public static final int string_7f0d003a = 2131558458;

    public static final int string_7f0d0098 = 2131558552;

    public static final int string_7f0d0125 = 2131558693;

    public static final int string_7f0d01a8 = 2131558824;

    public static final int string_7f0d01f5 = 2131558901;

    /**
     * 0x247 is 583, giving 2131558983. This is the last literal field; every field after it takes
     * its value from R.
     */
    public static final int string_7f0d0247 = 2131558983;

    /**
     * Each field from here copies an entry of R instead of holding a literal, so its value is
     * whatever R defines. The field name equals the R entry name rather than a hex value. Adding a
     * field whose R entry does not exist fails to compile.
     */
    public static final int account_update_error = R.string.account_update_error;

    /**
     * Despite the class name, this field and many that follow take their value from R.layout, not
     * R.string. A field here can therefore be a layout id, so check the right-hand side before
     * using it as a string id.
     */
    public static final int action_list_item = R.layout.action_list_item;

    public static final int action_sheet_delete_section = R.string.action_sheet_delete_section;

    public static final int action_sheet_remove_from_home = R.string.action_sheet_remove_from_home;

    /**
     * Mixed-case names such as this one are copied exactly as they stand in R.layout. Changing the
     * case on the right-hand side refers to a different R field.
     */
    public static final int attributionButton = R.layout.attributionButton;

    public static final int attributionSmall = R.layout.attributionSmall;

    public static final int avatar_chooser_item = R.layout.avatar_chooser_item;

    public static final int board_item_view = R.layout.board_item_view;

    public static final int bottomSheetLayout = R.layout.bottomSheetLayout;

    public static final int comments_activity = R.layout.comments_activity;

    public static final int comments_sheet_content = R.layout.comments_sheet_content;

    public static final int comments_view = R.layout.comments_view;

    /**
     * This entry comes from R.string while its neighbours come from R.layout. The string and
     * layout aliases are interleaved in alphabetical order, not grouped by kind.
     */
    public static final int connectButton = R.string.connectButton;

    public static final int connectServicePrompt = R.string.connectServicePrompt;

    public static final int contactFollowersMessage = R.string.contactFollowersMessage;

    public static final int contributor_list_fragment = R.layout.contributor_list_fragment;

    public static final int contributor_list_header = R.layout.contributor_list_header;

    public static final int contributor_list_item = R.layout.contributor_list_item;

    public static final int custom_url_input = R.layout.custom_url_input;

    public static final int discovery_module_carousel_square = R.layout.discovery_module_carousel_square;

    public static final int discovery_module_carousel_tall = R.layout.discovery_module_carousel_tall;

    public static final int discovery_module_grid = R.layout.discovery_module_grid;

    public static final int edit_text_dialog = R.layout.edit_text_dialog;

    /**
     * The long name is copied unchanged from R.string. The field name only has to be a valid Java
     * identifier; it carries no meaning to the code.
     */
    public static final int error_message_network_before_operation = R.string.error_message_network_before_operation;

    public static final int explore_list_view = R.layout.explore_list_view;

    /**
     * Like every alias here, the value is read from R.string.favorites_count_format. This class
     * adds no formatting or argument handling of its own.
     */
    public static final int favorites_count_format = R.string.favorites_count_format;

    public static final int feed_header_profile = R.layout.feed_header_profile;

    public static final int feed_header_today_tab = R.layout.feed_header_today_tab;

    public static final int flipmag_detail = R.layout.flipmag_detail;

    public static final int flipmag_detail_tablet = R.layout.flipmag_detail_tablet;

    public static final int follow_discovery_list = R.layout.follow_discovery_list;

    public static final int fragment_web_view = R.layout.fragment_web_view;

    public static final int group_contributor_item = R.layout.group_contributor_item;

    public static final int group_contributors = R.layout.group_contributors;

    /**
     * The layout alias heroItemView keeps R's camel case, while most other aliases use
     * underscores. The two styles coexist because each name follows its R entry.
     */
    public static final int heroItemView = R.layout.heroItemView;

    public static final int hidden_sections_header = R.string.hidden_sections_header;

    public static final int hide_forever = R.string.hide_forever;

    public static final int home_carousel = R.layout.home_carousel;

    public static final int inviteByEmailButton = R.string.inviteByEmailButton;

    public static final int inviteEmailBody = R.string.inviteEmailBody;

    public static final int inviteEmailSubject = R.string.inviteEmailSubject;

    public static final int itemTiny = R.layout.itemTiny;

    public static final int loadFailedMessage = R.string.loadFailedMessage;

    public static final int module_container = R.layout.module_container;

    public static final int name_field_cannot_be_blank = R.string.name_field_cannot_be_blank;

    public static final int native_ad_item = R.layout.native_ad_item;

    public static final int offlineMessage = R.string.offlineMessage;

    public static final int package_group_header = R.layout.package_group_header;

    public static final int partialUnderlineIntroView = R.layout.partialUnderlineIntroView;

    public static final int recommended_follow_activity = R.layout.recommended_follow_activity;

    public static final int remove_from_home_confirm = R.string.remove_from_home_confirm;

    public static final int remove_from_home_message = R.string.remove_from_home_message;

    public static final int reordering_progress = R.string.reordering_progress;

    public static final int report_issue_activity = R.layout.report_issue_activity;

    public static final int report_issue_dropdown_item = R.layout.report_issue_dropdown_item;

    public static final int save_image = R.string.save_image;

    public static final int sectionHeaderLayout = R.layout.sectionHeaderLayout;

    public static final int sectionTitleLayout = R.layout.sectionTitleLayout;

    public static final int section_item_view = R.layout.section_item_view;

    public static final int serviceFollowersMessage = R.string.serviceFollowersMessage;

    public static final int service_disabled_message = R.string.service_disabled_message;

    public static final int settings_density_header = R.layout.settings_density_header;

    public static final int settings_density_row = R.layout.settings_density_row;

    public static final int settings_density_screen = R.layout.settings_density_screen;

    public static final int share_image_frame = R.layout.share_image_frame;

    /**
     * The value is read from R.layout.standard_square_tile_height, so this is a layout id. The
     * _height suffix in the name does not make it a dimension here.
     */
    public static final int standard_square_tile_height = R.layout.standard_square_tile_height;

    /**
     * Like the field above, this reads from R.layout, here R.layout.standard_square_tile_width.
     */
    public static final int standard_square_tile_width = R.layout.standard_square_tile_width;

    public static final int suggestedFollowersMessage = R.string.suggestedFollowersMessage;

    public static final int suggested_section_view = R.layout.suggested_section_view;

    public static final int text_too_long = R.string.text_too_long;

    public static final int tile_item = R.layout.tile_item;

    public static final int toolbar_text_button = R.layout.toolbar_text_button;

    public static final int tv_home = R.layout.tv_home;

    public static final int tv_home_group_header = R.layout.tv_home_group_header;

    /**
     * The value is read from R.string.updating_account_info, one of the few string aliases near
     * the end, where layout aliases make up most of the block.
     */
    public static final int updating_account_info = R.string.updating_account_info;

    public static final int video_item = R.layout.video_item;

    /**
     * w1 is taken as it stands from R.layout.w1 and is the last alias. Renaming it requires
     * changing both the field name and the R reference.
     */
    public static final int w1 = R.layout.w1;
}
