/*
 * Declares named integer constants and integer arrays and nothing else, and no code here reads,
 * combines or changes them. The scalar fields are constant variables, so javac copies each literal
 * into every class that names it. Such a read does not initialize this class, and it keeps the old
 * number after an edit here until those classes are recompiled. The array fields are built in
 * declaration order during class initialization, which the first read of any array field triggers.
 * Each array lists its entries in strictly increasing order without repeats, and many arrays share
 * entries or hold identical contents, yet each new int[] expression here creates a separate
 * object.
 */
package app.res;

/**
 * Being final, the class cannot be subclassed. No constructor is declared, so the compiler
 * supplies a public no-argument one, but every member is static, so an instance would carry no
 * data of its own.
 */
public final class ResourceIds {
    /**
     * A0 through T0 rise by one from 18 to 37, and U0, V0 and W0 then continue at 39, 40 and 41,
     * so 38 is not used in this run. Together with i0 to z0 below, which hold 0 to 17, the names
     * give one unbroken count from 0 to 37 in the order i0…z0, A0…T0.
     */
    public static final int A0 = 18;

    /**
     * Names ending in 3 come in short runs, most of them restarting at zero: A3–B3 hold 0–1;
     * D3–F3, H3–J3 and M3–O3 each hold 0–2; u3–v3 and x3–y3 hold 0–1; and i3–r3 hold 0–9. The two
     * exceptions are a3–c3, which hold 2–4, and d3–g3, which hold 6–9, so 5 is not used in the
     * lowercase a3–g3 stretch.
     */
    public static final int A3 = 0;

    /**
     * A5 to G5 rise by one from 4 to 10, continuing w5 to z5, which hold 0 to 3. H5 is 12 and I5
     * is 14, so this run skips 11 and 13; X5 = 11 and Z5 = 13 carry those numbers in a separate
     * run.
     */
    public static final int A5 = 4;

    /**
     * Lowercase a6 to z6 run from 14 to 39, and A6 to O6 continue from 40 to 54. P6 then jumps to
     * 57 and W6 reaches 64, so 55 and 56 are skipped. Y6 and Z6 hold 0 and 1, apart from that run.
     * Worked example: there are 26 lowercase names from 14, so z6 = 14 + 25 = 39, and A6 = 40
     * follows directly.
     */
    public static final int A6 = 40;

    public static final int B0 = 19;

    /**
     * B1 and C1 hold 0 and 1. A second run restarts at E1 = 0 and climbs by one to Q1 = 12. R1 =
     * 15 and S1 = 16 follow, leaving 13 and 14 unused in that run.
     */
    public static final int B1 = 0;

    /**
     * B2 to R2 count from 0 to 16 in letter order, and S2 = 19 and T2 = 20 follow, skipping 17 and
     * 18. Further runs restart at zero: V2–X2 hold 0–2, b2–d2 hold 0–2 and t2–w2 hold 0–3. Z2 = 1
     * and z2 = 0 stand alone.
     */
    public static final int B2 = 0;

    public static final int B3 = 1;

    public static final int B5 = 5;

    public static final int B6 = 41;

    public static final int C0 = 20;

    public static final int C1 = 1;

    public static final int C2 = 1;

    public static final int C5 = 6;

    public static final int C6 = 42;

    /**
     * Unsuffixed names form runs that each start at 0: D to J hold 0 to 6, O to Z hold 0 to 11, l
     * to s hold 0 to 7, and v and w hold 0 and 1. As constant variables they can serve as switch
     * case labels, but two names with the same value, such as D and O, cannot both label cases in
     * one switch, because the compiler rejects duplicate labels.
     */
    public static final int D = 0;

    public static final int D0 = 21;

    public static final int D2 = 2;

    public static final int D3 = 0;

    public static final int D5 = 7;

    public static final int D6 = 43;

    public static final int E = 1;

    public static final int E0 = 22;

    public static final int E1 = 0;

    public static final int E2 = 3;

    public static final int E3 = 1;

    /**
     * E4 to L4 count from 0 to 7, V4 to Z4 from 0 to 4 and q4 to z4 from 0 to 9. h4 and n4 also
     * hold 0, so at least five names in this group share the value 0.
     */
    public static final int E4 = 0;

    public static final int E5 = 8;

    public static final int E6 = 44;

    public static final int F = 2;

    public static final int F0 = 23;

    public static final int F1 = 1;

    public static final int F2 = 4;

    public static final int F3 = 2;

    public static final int F4 = 1;

    public static final int F5 = 9;

    public static final int F6 = 45;

    public static final int G = 3;

    public static final int G0 = 24;

    public static final int G1 = 2;

    public static final int G2 = 5;

    public static final int G4 = 2;

    public static final int G5 = 10;

    public static final int G6 = 46;

    public static final int H = 4;

    public static final int H0 = 25;

    public static final int H1 = 3;

    public static final int H2 = 6;

    public static final int H3 = 0;

    public static final int H4 = 3;

    public static final int H5 = 12;

    public static final int H6 = 47;

    public static final int I = 5;

    public static final int I0 = 26;

    public static final int I1 = 4;

    public static final int I2 = 7;

    public static final int I3 = 1;

    public static final int I4 = 4;

    public static final int I5 = 14;

    public static final int I6 = 48;

    public static final int J = 6;

    public static final int J0 = 27;

    public static final int J1 = 5;

    public static final int J2 = 8;

    public static final int J3 = 2;

    public static final int J4 = 5;

    public static final int J6 = 49;

    public static final int K0 = 28;

    public static final int K1 = 6;

    public static final int K2 = 9;

    public static final int K4 = 6;

    /**
     * K5 and M5 both hold 0, and N5 to Z5 continue from M5 with 1 to 13. The values 5 to 13 of
     * this run repeat those of B5 to G5 and X5, so equal numbers here do not mean equal names.
     */
    public static final int K5 = 0;

    public static final int K6 = 50;

    public static final int L0 = 29;

    public static final int L1 = 7;

    public static final int L2 = 10;

    public static final int L4 = 7;

    public static final int L6 = 51;

    public static final int M0 = 30;

    public static final int M1 = 8;

    public static final int M2 = 11;

    public static final int M3 = 0;

    public static final int M5 = 0;

    public static final int M6 = 52;

    public static final int N0 = 31;

    public static final int N1 = 9;

    public static final int N2 = 12;

    public static final int N3 = 1;

    public static final int N5 = 1;

    public static final int N6 = 53;

    public static final int O = 0;

    public static final int O0 = 32;

    public static final int O1 = 10;

    public static final int O2 = 13;

    public static final int O3 = 2;

    public static final int O5 = 2;

    public static final int O6 = 54;

    public static final int P = 1;

    public static final int P0 = 33;

    public static final int P1 = 11;

    public static final int P2 = 14;

    public static final int P5 = 3;

    public static final int P6 = 57;

    public static final int Q = 2;

    public static final int Q0 = 34;

    public static final int Q1 = 12;

    public static final int Q2 = 15;

    public static final int Q5 = 4;

    public static final int Q6 = 58;

    public static final int R = 3;

    public static final int R0 = 35;

    public static final int R1 = 15;

    public static final int R2 = 16;

    public static final int R5 = 5;

    public static final int R6 = 59;

    public static final int S = 4;

    public static final int S0 = 36;

    public static final int S1 = 16;

    public static final int S2 = 19;

    public static final int S5 = 6;

    public static final int S6 = 60;

    public static final int T = 5;

    public static final int T0 = 37;

    public static final int T2 = 20;

    public static final int T5 = 7;

    public static final int T6 = 61;

    public static final int U = 6;

    public static final int U0 = 39;

    public static final int U1 = 0;

    public static final int U5 = 8;

    public static final int U6 = 62;

    public static final int V = 7;

    public static final int V0 = 40;

    public static final int V2 = 0;

    public static final int V4 = 0;

    public static final int V5 = 9;

    public static final int V6 = 63;

    public static final int W = 8;

    public static final int W0 = 41;

    public static final int W1 = 0;

    public static final int W2 = 1;

    public static final int W4 = 1;

    public static final int W5 = 10;

    public static final int W6 = 64;

    public static final int X = 9;

    public static final int X1 = 1;

    public static final int X2 = 2;

    public static final int X4 = 2;

    public static final int X5 = 11;

    public static final int Y = 10;

    /**
     * Y0 and Z0 hold 0 and 1, the same numbers as i0 and j0. Since javac inlines each one, code
     * compiled against Y0 holds the bare literal 0 and cannot tell at run time whether it came
     * from Y0 or from i0.
     */
    public static final int Y0 = 0;

    public static final int Y4 = 3;

    public static final int Y5 = 12;

    public static final int Y6 = 0;

    public static final int Z = 11;

    public static final int Z0 = 1;

    public static final int Z2 = 1;

    public static final int Z4 = 4;

    public static final int Z5 = 13;

    public static final int Z6 = 1;

    /**
     * a0 to e0 hold 12 to 16, the same values as u0 to y0.
     */
    public static final int a0 = 12;

    /**
     * a1 to e1 run from 2 to 6, continuing W1 = 0 and X1 = 1 without a gap. h1–i1 and k1–m1
     * restart at 0.
     */
    public static final int a1 = 2;

    public static final int a3 = 2;

    /**
     * a5 to u5 count by one from 5 to 25. Their low end overlaps the values of B5 to G5 and of R5
     * to Z5.
     */
    public static final int a5 = 5;

    public static final int a6 = 14;

    /**
     * a7 is the only int constant whose name ends in 7; b7 to j7 below are arrays.
     */
    public static final int a7 = 2;

    public static final int b0 = 13;

    public static final int b1 = 3;

    public static final int b2 = 0;

    public static final int b3 = 3;

    public static final int b5 = 6;

    public static final int b6 = 15;

    public static final int c0 = 14;

    public static final int c1 = 4;

    public static final int c2 = 1;

    public static final int c3 = 4;

    public static final int c5 = 7;

    public static final int c6 = 16;

    public static final int d0 = 15;

    public static final int d1 = 5;

    public static final int d2 = 2;

    public static final int d3 = 6;

    public static final int d5 = 8;

    public static final int d6 = 17;

    public static final int e0 = 16;

    public static final int e1 = 6;

    public static final int e3 = 7;

    public static final int e5 = 9;

    public static final int e6 = 18;

    public static final int f3 = 8;

    public static final int f5 = 10;

    public static final int f6 = 19;

    public static final int g3 = 9;

    public static final int g5 = 11;

    public static final int g6 = 20;

    public static final int h1 = 0;

    public static final int h4 = 0;

    public static final int h5 = 12;

    public static final int h6 = 21;

    public static final int i0 = 0;

    public static final int i1 = 1;

    public static final int i3 = 0;

    public static final int i5 = 13;

    public static final int i6 = 22;

    public static final int j0 = 1;

    public static final int j3 = 1;

    public static final int j5 = 14;

    public static final int j6 = 23;

    public static final int k0 = 2;

    public static final int k1 = 0;

    public static final int k3 = 2;

    public static final int k5 = 15;

    public static final int k6 = 24;

    public static final int l = 0;

    public static final int l0 = 3;

    public static final int l1 = 1;

    public static final int l3 = 3;

    public static final int l5 = 16;

    public static final int l6 = 25;

    public static final int m = 1;

    public static final int m0 = 4;

    public static final int m1 = 2;

    public static final int m3 = 4;

    public static final int m5 = 17;

    public static final int m6 = 26;

    public static final int n = 2;

    public static final int n0 = 5;

    public static final int n3 = 5;

    public static final int n4 = 0;

    public static final int n5 = 18;

    public static final int n6 = 27;

    public static final int o = 3;

    public static final int o0 = 6;

    public static final int o3 = 6;

    public static final int o5 = 19;

    public static final int o6 = 28;

    public static final int p = 4;

    public static final int p0 = 7;

    public static final int p3 = 7;

    public static final int p5 = 20;

    public static final int p6 = 29;

    public static final int q = 5;

    public static final int q0 = 8;

    public static final int q3 = 8;

    public static final int q4 = 0;

    public static final int q5 = 21;

    public static final int q6 = 30;

    public static final int r = 6;

    public static final int r0 = 9;

    public static final int r3 = 9;

    public static final int r4 = 1;

    public static final int r5 = 22;

    public static final int r6 = 31;

    public static final int s = 7;

    public static final int s0 = 10;

    public static final int s4 = 2;

    public static final int s5 = 23;

    public static final int s6 = 32;

    public static final int t0 = 11;

    public static final int t2 = 0;

    public static final int t4 = 3;

    public static final int t5 = 24;

    public static final int t6 = 33;

    public static final int u0 = 12;

    public static final int u2 = 1;

    public static final int u3 = 0;

    public static final int u4 = 4;

    public static final int u5 = 25;

    public static final int u6 = 34;

    public static final int v = 0;

    public static final int v0 = 13;

    public static final int v2 = 2;

    public static final int v3 = 1;

    public static final int v4 = 5;

    public static final int v6 = 35;

    public static final int w = 1;

    public static final int w0 = 14;

    public static final int w2 = 3;

    public static final int w4 = 6;

    /**
     * w5 to z5 hold 0 to 3, so the count carries on unbroken into A5 = 4.
     */
    public static final int w5 = 0;

    public static final int w6 = 36;

    public static final int x0 = 15;

    public static final int x3 = 0;

    public static final int x4 = 7;

    public static final int x5 = 1;

    public static final int x6 = 37;

    public static final int y0 = 16;

    public static final int y3 = 1;

    public static final int y4 = 8;

    public static final int y5 = 2;

    public static final int y6 = 38;

    public static final int z0 = 17;

    public static final int z2 = 0;

    public static final int z4 = 9;

    public static final int z5 = 3;

    public static final int z6 = 39;

    /**
     * Holds 29 entries in strictly increasing order, so Arrays.binarySearch can be used on it; the
     * same ordering holds for each array below. Any search that depends on that ordering will go
     * on finding every value only if a new entry is placed in its sorted position.
     */
    public static final int[] a = new int[] { 
        2130968659, 2130968668, 2130968669, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 
        2130968922, 2130968963, 2130968994, 2130968995, 2130969025, 2130969131, 2130969138, 2130969147, 
        2130969150, 2130969210, 2130969234, 2130969259, 2130969381, 2130969503, 2130969564, 2130969584, 
        2130969585, 2130969719, 2130969723, 2130969858, 2130969871
     };

    /**
     * Holds the single value 16842931, which is also the first entry of w1 and of p2.
     */
    public static final int[] b = new int[] { 16842931 };

    /**
     * Holds the single value 16843071, which also occurs inside g0, r1, s1, u1, L5 and c7.
     */
    public static final int[] c = new int[] { 16843071 };

    /**
     * A zero-length array: a for-each over it runs no iterations, and any index into it throws
     * ArrayIndexOutOfBoundsException. It is its own object, not the same reference as any other
     * empty array.
     */
    public static final int[] d = new int[0];

    /**
     * Five of its six entries also occur in a: 2130968659, 2130968668, 2130969131, 2130969723 and
     * 2130969871. The middle value, 2130968862, does not occur in a.
     */
    public static final int[] e = new int[] { 2130968659, 2130968668, 2130968862, 2130969131, 2130969723, 2130969871 };

    public static final int[] f = new int[] { 2130969055, 2130969241 };

    public static final int[] g = new int[] { 16842994, 2130968776, 2130968777, 2130969370, 2130969371, 2130969498, 2130969661, 2130969674 };

    /**
     * Holds the same six values, in the same order, as O4. The two are separate objects, so h ==
     * O4 is false while Arrays.equals(h, O4) is true, and a change to an element of one would not
     * show in the other.
     */
    public static final int[] h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    /**
     * Its second entry, 16843161, is the first entry of j and the only entry of P4.
     */
    public static final int[] i = new int[] { 16842960, 16843161 };

    public static final int[] j = new int[] { 16843161, 16843849, 16843850, 16843851 };

    public static final int[] k = new int[] { 16842964, 16843919, 16844096, 2130969025, 2130969057, 2130969360, 2130969361, 2130969713 };

    /**
     * Holds 2130969707, 2130969708, 2130969710 and 2130969711, so 2130969709 lies between its
     * entries but is not one of them.
     */
    public static final int[] t = new int[] { 2130969707, 2130969708, 2130969710, 2130969711 };

    public static final int[] u = new int[] { 2130969356, 2130969357 };

    public static final int[] x = new int[] { 16843033, 2130969698, 2130969856, 2130969857 };

    public static final int[] y = new int[] { 16843074, 2130969849, 2130969850, 2130969851 };

    /**
     * Its first entry, 16842804, is also the first entry of A, h0, G3, X6 and c7.
     */
    public static final int[] z = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

    /**
     * Holds 22 entries, among them all four of v5's last entries: 2130969107, 2130969116,
     * 2130969782 and 2130969816.
     */
    public static final int[] A = new int[] { 
        16842804, 2130968652, 2130968653, 2130968654, 2130968655, 2130968656, 2130969007, 2130969008, 
        2130969009, 2130969010, 2130969012, 2130969013, 2130969014, 2130969015, 2130969028, 2130969084, 
        2130969107, 2130969116, 2130969286, 2130969363, 2130969782, 2130969816
     };

    /**
     * Holds 127 entries, more than any other array here. It starts with two values below
     * 2130968580, then continues in ascending order up to 2130969949.
     */
    public static final int[] B = new int[] { 
        16842839, 16842926, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 
        2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968592, 2130968594, 
        2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 
        2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 
        2130968611, 2130968612, 2130968617, 2130968625, 2130968626, 2130968627, 2130968628, 2130968650, 
        2130968697, 2130968768, 2130968769, 2130968770, 2130968771, 2130968772, 2130968780, 2130968781, 
        2130968808, 2130968819, 2130968870, 2130968871, 2130968872, 2130968873, 2130968874, 2130968875, 
        2130968876, 2130968883, 2130968884, 2130968891, 2130968933, 2130968981, 2130968986, 2130968989, 
        2130968999, 2130969002, 2130969017, 2130969018, 2130969021, 2130969022, 2130969024, 2130969147, 
        2130969226, 2130969366, 2130969367, 2130969368, 2130969369, 2130969372, 2130969373, 2130969374, 
        2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969380, 2130969534, 2130969535, 
        2130969536, 2130969563, 2130969565, 2130969592, 2130969594, 2130969595, 2130969596, 2130969628, 
        2130969633, 2130969635, 2130969636, 2130969686, 2130969687, 2130969740, 2130969793, 2130969795, 
        2130969796, 2130969797, 2130969799, 2130969800, 2130969801, 2130969802, 2130969810, 2130969811, 
        2130969874, 2130969875, 2130969876, 2130969877, 2130969923, 2130969940, 2130969941, 2130969942, 
        2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949
     };

    public static final int[] C = new int[] { 2130968660, 2130968672, 2130968674, 2130969151, 2130969415, 2130969512, 2130969922 };

    public static final int[] K = new int[] { 16843065, 2130969136, 2130969235, 2130969458, 2130969648, 2130969651, 2130969887, 2130969890, 2130969892 };

    /**
     * Its last three entries, 2130969527, 2130969529 and 2130969530, are the first three of h2; N
     * contains all four entries of h2.
     */
    public static final int[] L = new int[] { 2130968670, 2130969025, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969139, 2130969527, 2130969529, 2130969530 };

    public static final int[] M = new int[] { 2130969254 };

    public static final int[] N = new int[] { 
        16843039, 16843840, 2130968670, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 
        2130968690, 2130968691, 2130968692, 2130969124, 2130969527, 2130969529, 2130969530, 2130969533, 
        2130969641, 2130969644
     };

    public static final int[] f0 = new int[] { 2130968632 };

    /**
     * Holds 13 entries. Of the run 2130968923 to 2130968929 it has 923, 924, 926, 927 and 929,
     * while A4 has all seven values, 925 and 928 included.
     */
    public static final int[] g0 = new int[] { 
        16843071, 16843072, 2130968784, 2130968785, 2130968786, 2130968788, 2130968789, 2130968790, 
        2130968923, 2130968924, 2130968926, 2130968927, 2130968929
     };

    /**
     * Holds 42 entries. Six of them also occur in s3: 16843237, 2130968812, 2130968816,
     * 2130969611, 2130969641 and 2130969644.
     */
    public static final int[] h0 = new int[] { 
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968812, 2130968813, 
        2130968816, 2130968817, 2130968820, 2130968821, 2130968822, 2130968824, 2130968825, 2130968826, 
        2130968827, 2130968828, 2130968829, 2130968830, 2130968835, 2130968836, 2130968837, 2130968839, 
        2130968855, 2130968856, 2130968857, 2130968858, 2130968859, 2130968860, 2130968861, 2130969041, 
        2130969137, 2130969211, 2130969217, 2130969611, 2130969641, 2130969644, 2130969656, 2130969812, 
        2130969828
     };

    /**
     * Shares 2130969638 and 2130969677 with U2, and adds 2130969675 between them.
     */
    public static final int[] X0 = new int[] { 2130968810, 2130968831, 2130968832, 2130968833, 2130969638, 2130969675, 2130969677 };

    public static final int[] f1 = new int[] { 2130969236, 2130969238, 2130969239 };

    public static final int[] g1 = new int[] { 2130968851, 2130968854 };

    /**
     * Its middle entry, 2130969407, is the only entry of g4.
     */
    public static final int[] j1 = new int[] { 2130968852, 2130969407, 2130969639 };

    public static final int[] n1 = new int[] { 
        2130968866, 2130968867, 2130968930, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 
        2130969064, 2130969065, 2130969068, 2130969119, 2130969418, 2130969618, 2130969620, 2130969714, 
        2130969858, 2130969860, 2130969861, 2130969873
     };

    public static final int[] o1 = new int[] { 2130969294, 2130969295 };

    public static final int[] p1 = new int[] { 16843173, 16843551, 16844359, 2130968633, 2130969282 };

    public static final int[] q1 = new int[] { 16843015, 2130968773, 2130968782, 2130968783 };

    /**
     * Holds 124 entries and shares a long stretch from 2130969296 upward with s1 and u1. Their
     * earlier entries differ, so positions do not line up: 16843551 sits at index 13 here but at
     * index 15 in u1, because u1 inserts 16843189 and 16843190 at indexes 13 and 14.
     */
    public static final int[] r1 = new int[] { 
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968637, 2130968638, 
        2130968678, 2130968679, 2130968680, 2130968803, 2130968912, 2130968913, 2130969006, 2130969087, 
        2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 
        2130969096, 2130969097, 2130969098, 2130969099, 2130969101, 2130969102, 2130969103, 2130969104, 
        2130969105, 2130969127, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 
        2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 
        2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 
        2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 
        2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 
        2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 
        2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 
        2130969351, 2130969354, 2130969358, 2130969492, 2130969493, 2130969542, 2130969550, 2130969561, 
        2130969586, 2130969587, 2130969588, 2130969895, 2130969897, 2130969899, 2130969930
     };

    /**
     * Holds 115 entries. Unlike r1 and u1, it includes 2130968843 to 2130968847 and 2130969355.
     */
    public static final int[] s1 = new int[] { 
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 
        16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 
        16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968678, 2130968679, 2130968680, 
        2130968803, 2130968843, 2130968844, 2130968845, 2130968846, 2130968847, 2130968909, 2130968912, 
        2130968913, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 
        2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969101, 2130969102, 
        2130969103, 2130969104, 2130969105, 2130969127, 2130969288, 2130969296, 2130969297, 2130969298, 
        2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 
        2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 
        2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 
        2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 
        2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 
        2130969339, 2130969340, 2130969341, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 
        2130969348, 2130969349, 2130969350, 2130969351, 2130969354, 2130969355, 2130969358
     };

    public static final int[] t1 = new int[] { 2130968915, 2130969555 };

    /**
     * Holds 122 entries. Within the shared upper stretch it lacks 2130969314 and 2130969337, which
     * r1 has, so past those points the same value sits at a different index than in r1.
     */
    public static final int[] u1 = new int[] { 
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 
        2130968637, 2130968638, 2130968678, 2130968679, 2130968680, 2130968803, 2130968908, 2130968912, 
        2130968913, 2130968980, 2130969006, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 
        2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 
        2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969127, 2130969296, 2130969297, 
        2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 
        2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 
        2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 
        2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 
        2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969338, 2130969339, 
        2130969340, 2130969341, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 
        2130969349, 2130969350, 2130969351, 2130969354, 2130969358, 2130969492, 2130969493, 2130969542, 
        2130969550, 2130969561, 2130969588, 2130969897, 2130969899
     };

    public static final int[] v1 = new int[] { 2130969281, 2130969712 };

    public static final int[] w1 = new int[] { 16842931, 2130969291, 2130969292, 2130969293, 2130969342, 2130969352, 2130969353 };

    public static final int[] x1 = new int[] { 
        2130968648, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962, 2130968964, 
        2130968965, 2130968966, 2130969455
     };

    public static final int[] y1 = new int[] { 2130968645, 2130968646, 2130968675, 2130968869, 2130969011, 2130969123, 2130969685, 2130969837 };

    public static final int[] z1 = new int[] { 2130968865, 2130969025, 2130969066, 2130969137, 2130969656, 2130969672 };

    public static final int[] A1 = new int[] { 2130968682, 2130968683 };

    public static final int[] D1 = new int[] { 
        16842766, 2130968670, 2130968671, 2130968696, 2130969025, 2130969041, 2130969074, 2130969075, 
        2130969137, 2130969152, 2130969417, 2130969582, 2130969611, 2130969641, 2130969644, 2130969656, 
        2130969915
     };

    /**
     * Holds only 2130968682, the first of A1's two entries.
     */
    public static final int[] T1 = new int[] { 2130968682 };

    public static final int[] V1 = new int[] { 2130969269, 2130969364 };

    /**
     * Holds seven consecutive values, so index k holds 2130969108 + k; for example, index 3 holds
     * 2130969111.
     */
    public static final int[] Y1 = new int[] { 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113, 2130969114 };

    public static final int[] Z1 = new int[] { 
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969106, 2130969115, 2130969116, 2130969117, 
        2130969906
     };

    public static final int[] a2 = new int[] { 16843017, 16843264, 2130969120 };

    public static final int[] e2 = new int[] { 
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 
        16844049, 16844050, 16844051
     };

    public static final int[] f2 = new int[] { 16843173, 16844052 };

    public static final int[] g2 = new int[] { 
        2130968635, 2130968693, 2130968713, 2130968932, 2130968954, 2130969228, 2130969229, 2130969230, 
        2130969231, 2130969524, 2130969613, 2130969614, 2130969615, 2130969932
     };

    public static final int[] h2 = new int[] { 2130969527, 2130969529, 2130969530, 2130969533 };

    /**
     * Holds 19 entries. Compared with j2 it adds 16843552, 16843553 and 2130969895, and it lacks
     * j2's closing run from 2130969934.
     */
    public static final int[] i2 = new int[] { 
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 
        16843560, 16843770, 16843840, 2130968956, 2130969122, 2130969492, 2130969494, 2130969895, 2130969897, 
        2130969899
     };

    /**
     * Holds 21 entries, the same first 16 as l2. The two differ only at the end: index 16 holds
     * 2130969934 here and 2130969933 in l2, and only this array holds 2130969938.
     */
    public static final int[] j2 = new int[] { 
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 
        16843840, 2130968956, 2130969122, 2130969492, 2130969494, 2130969897, 2130969899, 2130969934, 
        2130969935, 2130969936, 2130969937, 2130969938
     };

    public static final int[] k2 = new int[] { 
        2130968956, 2130969006, 2130969122, 2130969279, 2130969494, 2130969542, 2130969544, 2130969545, 
        2130969546, 2130969547, 2130969679, 2130969897
     };

    public static final int[] l2 = new int[] { 
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 
        16843840, 2130968956, 2130969122, 2130969492, 2130969494, 2130969897, 2130969899, 2130969933, 
        2130969934, 2130969935, 2130969936, 2130969937
     };

    public static final int[] m2 = new int[] { 
        2130969122, 2130969494, 2130969495, 2130969496, 2130969514, 2130969516, 2130969517, 2130969903, 
        2130969904, 2130969905, 2130969926, 2130969927, 2130969928
     };

    public static final int[] n2 = new int[] { 
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 
        2130968678, 2130968679, 2130968680, 2130968803, 2130968912, 2130968913, 2130969127, 2130969296, 
        2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 
        2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 
        2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 
        2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 
        2130969329, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 
        2130969338, 2130969339, 2130969340, 2130969341, 2130969343, 2130969344, 2130969345, 2130969346, 
        2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969354, 2130969358, 2130969416, 
        2130969420, 2130969457, 2130969461
     };

    public static final int[] o2 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968995, 2130969001, 2130969421, 2130969652 };

    public static final int[] p2 = new int[] { 16842931, 16842996, 16842997, 16843137 };

    public static final int[] q2 = new int[] { 2130969233, 2130969237 };

    public static final int[] r2 = new int[] { 16843436, 16843437 };

    /**
     * Holds four consecutive values, 2130968662 to 2130968665, so index k holds 2130968662 + k.
     */
    public static final int[] s2 = new int[] { 2130968662, 2130968663, 2130968664, 2130968665 };

    /**
     * Holds five consecutive values, so index 4 holds 2130969384 + 4 = 2130969388.
     */
    public static final int[] x2 = new int[] { 2130969384, 2130969385, 2130969386, 2130969387, 2130969388 };

    public static final int[] y2 = new int[] { 16843296 };

    public static final int[] A2 = new int[] { 
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968670, 2130968671, 2130968941, 
        2130969025, 2130969210, 2130969212, 2130969214, 2130969215, 2130969218, 2130969219, 2130969611, 
        2130969641, 2130969644, 2130969715, 2130969716
     };

    public static final int[] U2 = new int[] { 2130968809, 2130969638, 2130969677 };

    public static final int[] Y2 = new int[] { 
        16843277, 2130968967, 2130968968, 2130968969, 2130968970, 2130969509, 2130969593, 2130969950, 
        2130969951, 2130969952
     };

    public static final int[] h3 = new int[] { 
        16843191, 16843192, 16843193, 16843194, 2130969252, 2130969262, 2130969263, 2130969270, 
        2130969271, 2130969275
     };

    public static final int[] s3 = new int[] { 
        16843237, 2130968787, 2130968812, 2130968814, 2130968815, 2130968816, 2130969611, 2130969641, 
        2130969644, 2130969709, 2130969715, 2130969716
     };

    /**
     * Holds the same two values as w3, 2130968782 and 2130969917, as a separate array. S4 holds
     * only the second of them, and q1 contains the first.
     */
    public static final int[] t3 = new int[] { 2130968782, 2130969917 };

    public static final int[] w3 = new int[] { 2130968782, 2130969917 };

    /**
     * Both of its values, 2130969641 and 2130969644, appear in N, h0, D1, A2, s3, a4, A4 and L5.
     */
    public static final int[] z3 = new int[] { 2130969641, 2130969644 };

    /**
     * C3 and G3 differ only in their first entry, 16843958 here and 16842804 in G3. Both end with
     * 16844159 and 2130969363.
     */
    public static final int[] C3 = new int[] { 16843958, 16844159, 2130969363 };

    public static final int[] G3 = new int[] { 16842804, 16844159, 2130969363 };

    public static final int[] K3 = new int[] { 2130968853, 2130969280 };

    public static final int[] L3 = new int[] { 2130969502, 2130969720, 2130969859 };

    /**
     * Its first five entries also occur in Q3. Its last entry, 16843232, does not; Q3 goes on with
     * 16843233 to 16843237 instead.
     */
    public static final int[] P3 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

    public static final int[] Q3 = new int[] { 
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 
        16843235, 16843236, 16843237, 16843375, 2130968593, 2130968613, 2130968615, 2130968634, 2130968916, 
        2130969218, 2130969219, 2130969513, 2130969649, 2130969879
     };

    public static final int[] R3 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969580, 2130969717 };

    /**
     * Holds six consecutive values, so index 5 holds 2130969463 + 5 = 2130969468.
     */
    public static final int[] S3 = new int[] { 2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468 };

    public static final int[] T3 = new int[] { 
        2130968637, 2130968638, 2130969006, 2130969491, 2130969493, 2130969542, 2130969586, 2130969587, 
        2130969588, 2130969897
     };

    public static final int[] U3 = new int[] { 2130969515, 2130969518 };

    public static final int[] V3 = new int[] { 2130968643, 2130968955, 2130969288, 2130969469, 2130969492, 2130969657 };

    public static final int[] W3 = new int[] { 2130968972, 2130969289 };

    /**
     * Holds three consecutive values, 2130969778 to 2130969780.
     */
    public static final int[] X3 = new int[] { 2130969778, 2130969779, 2130969780 };

    public static final int[] Y3 = new int[] { 
        2130968670, 2130969025, 2130969251, 2130969256, 2130969257, 2130969260, 2130969273, 2130969274, 
        2130969275, 2130969285, 2130969422
     };

    public static final int[] Z3 = new int[] { 2130969130, 2130969423 };

    public static final int[] a4 = new int[] { 
        16842964, 16842973, 16843039, 2130969025, 2130969130, 2130969251, 2130969253, 2130969255, 
        2130969256, 2130969257, 2130969258, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 
        2130969267, 2130969268, 2130969272, 2130969275, 2130969422, 2130969641, 2130969644
     };

    public static final int[] b4 = new int[] { 2130968850, 2130969772 };

    public static final int[] c4 = new int[] { 
        2130968649, 2130969003, 2130969004, 2130969005, 2130969362, 2130969412, 2130969419, 2130969497, 
        2130969507, 2130969520, 2130969612, 2130969693, 2130969694, 2130969695, 2130969696, 2130969697, 
        2130969880, 2130969881, 2130969884
     };

    public static final int[] d4 = new int[] { 16843126, 16843465, 2130969523 };

    public static final int[] e4 = new int[] { 2130969706 };

    public static final int[] f4 = new int[] { 16842972, 16843551, 2130969330, 2130969492, 2130969930 };

    public static final int[] g4 = new int[] { 2130969407 };

    public static final int[] i4 = new int[] { 2130969459, 2130969921 };

    public static final int[] j4 = new int[] { 2130969526, 2130969532 };

    public static final int[] k4 = new int[] { 
        16842948, 16842987, 16842993, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 
        2130969290, 2130969610, 2130969684, 2130969699
     };

    public static final int[] l4 = new int[] { 2130969243 };

    public static final int[] m4 = new int[] { 2130968689 };

    public static final int[] o4 = new int[] { 
        16842970, 16843039, 16843296, 16843364, 2130968855, 2130968906, 2130968973, 2130969125, 
        2130969221, 2130969287, 2130969589, 2130969590, 2130969626, 2130969627, 2130969718, 2130969727, 
        2130969931
     };

    /**
     * Holds ten entries from 2130968936 to 2130968946, with 2130968941 skipped, so index k holds
     * 2130968936 + k up to index 4 and 2130968937 + k from index 5 on. Index 5 holds 2130968942.
     * The skipped value does occur in A2.
     */
    public static final int[] p4 = new int[] { 
        2130968936, 2130968937, 2130968938, 2130968939, 2130968940, 2130968942, 2130968943, 2130968944, 
        2130968945, 2130968946
     };

    public static final int[] A4 = new int[] { 
        2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130969641, 
        2130969644, 2130969715, 2130969716
     };

    public static final int[] B4 = new int[] { 
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969128, 2130969129, 2130969283, 2130969284, 
        2130969838, 2130969839, 2130969840, 2130969841, 2130969842, 2130969846, 2130969847, 2130969848, 
        2130969852, 2130969887, 2130969888, 2130969889, 2130969891
     };

    /**
     * Holds three consecutive values, 2130969681 to 2130969683.
     */
    public static final int[] C4 = new int[] { 2130969681, 2130969682, 2130969683 };

    public static final int[] D4 = new int[] { 16843039, 2130968614, 2130968640, 2130968666, 2130968670, 2130968671, 2130969025, 2130969413 };

    public static final int[] M4 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969564 };

    public static final int[] N4 = new int[] { 16842960, 2130968914 };

    public static final int[] O4 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

    public static final int[] P4 = new int[] { 16843161 };

    public static final int[] Q4 = new int[] { 2130968974 };

    public static final int[] R4 = new int[] { 
        16843044, 16843045, 16843074, 2130969659, 2130969692, 2130969736, 2130969737, 2130969741, 
        2130969843, 2130969844, 2130969845, 2130969886, 2130969893, 2130969894
     };

    public static final int[] S4 = new int[] { 2130969917 };

    public static final int[] T4 = new int[] { 16842754, 16842994, 16843087 };

    /**
     * Holds 26 entries from 2130969744 to 2130969770 with only 2130969767 absent, so index k holds
     * 2130969744 + k for k up to 22 and 2130969745 + k from 23 on. Index 23 holds 2130969768, and
     * index 25 holds 2130969770.
     */
    public static final int[] U4 = new int[] { 
        2130969744, 2130969745, 2130969746, 2130969747, 2130969748, 2130969749, 2130969750, 2130969751, 
        2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759, 
        2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969765, 2130969766, 2130969768, 
        2130969769, 2130969770
     };

    /**
     * Holds 16 entries, 12 of them below 16844166 and then four larger values that A also
     * contains.
     */
    public static final int[] v5 = new int[] { 
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 
        16843108, 16843692, 16844165, 2130969107, 2130969116, 2130969782, 2130969816
     };

    public static final int[] J5 = new int[] { 2130969814 };

    /**
     * Holds 65 entries and ends with three runs: 2130969641 and 2130969644, then 2130969701 to
     * 2130969705, then 2130969724 to 2130969726.
     */
    public static final int[] L5 = new int[] { 
        16842766, 16842906, 16843039, 16843071, 16843088, 2130968702, 2130968703, 2130968704, 2130968705, 
        2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712, 2130968947, 
        2130968948, 2130968949, 2130968950, 2130968951, 2130968952, 2130969033, 2130969034, 2130969035, 
        2130969036, 2130969037, 2130969038, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 
        2130969049, 2130969050, 2130969058, 2130969132, 2130969133, 2130969134, 2130969135, 2130969143, 
        2130969144, 2130969145, 2130969146, 2130969537, 2130969538, 2130969539, 2130969540, 2130969541, 
        2130969552, 2130969553, 2130969554, 2130969577, 2130969578, 2130969579, 2130969641, 2130969644, 
        2130969701, 2130969702, 2130969703, 2130969704, 2130969705, 2130969724, 2130969725, 2130969726
     };

    public static final int[] X6 = new int[] { 16842804, 2130969039, 2130969040 };

    /**
     * Holds 30 entries. Its run 2130968917 to 2130968922 matches six consecutive entries of a, and
     * 2130969381, 2130969564, 2130969719 and 2130969858 also occur in both.
     */
    public static final int[] b7 = new int[] { 
        16842927, 16843072, 2130968775, 2130968863, 2130968864, 2130968917, 2130968918, 2130968919, 
        2130968920, 2130968921, 2130968922, 2130969381, 2130969382, 2130969414, 2130969422, 2130969500, 
        2130969501, 2130969564, 2130969719, 2130969721, 2130969722, 2130969858, 2130969862, 2130969863, 
        2130969864, 2130969865, 2130969866, 2130969867, 2130969869, 2130969870
     };

    public static final int[] c7 = new int[] { 16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968670 };

    public static final int[] d7 = new int[] { 
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 
        16843770, 16843840, 2130969895
     };

    public static final int[] e7 = new int[] { 
        16842960, 2130968657, 2130968910, 2130968911, 2130969020, 2130969289, 2130969489, 2130969542, 
        2130969700, 2130969896, 2130969898
     };

    public static final int[] f7 = new int[] { 2130968914, 2130969603, 2130969604, 2130969605, 2130969606 };

    public static final int[] g7 = new int[] { 16842752, 16842970, 2130969528, 2130969531, 2130969835 };

    /**
     * Its last two entries, 2130968670 and 2130968671, also appear together in D1, A2 and D4.
     */
    public static final int[] h7 = new int[] { 16842964, 2130968670, 2130968671 };

    /**
     * Its single value, 16842948, is the first entry of r1, s1, u1, n2 and k4, and the second
     * entry of o2.
     */
    public static final int[] i7 = new int[] { 16842948 };

    /**
     * Its first entry, 16842960, also begins N4, e7 and i. Its second, 16842994, begins g and is
     * the second entry of T4.
     */
    public static final int[] j7 = new int[] { 16842960, 16842994, 16842995 };
}
