/*
 * Builds strings from a printf-like format. A formatter holds the format and its arguments, and
 * toString parses the format once into a FormatBuffer that is then cached. parseFormat reads each
 * %-spec's optional n$ position, flags, width and precision into fields on the formatter. The
 * buffer's append methods read those fields for padding, grouping, precision and stack-trace
 * options. Where detected, format and argument errors are printed to standard output instead of
 * thrown, with ??? written for a missing or incompatible argument.
 */
package app.android.util;

public class MessageFormatter {

    static final char[] DIGITS_UPPER = "0123456789ABCDEF".toCharArray();
    static final char[] DIGITS_LOWER = "0123456789abcdef".toCharArray();
    /**
     * Prefix that appendTrace uses to skip the formatter's own leading frames; inner classes such
     * as FormatBuffer share it.
     */
    static final String CLASS_NAME = MessageFormatter.class.getName();

    /**
     * Created on the first toString and kept, so later calls return the same text.
     */
    FormatBuffer buffer;
    /**
     * These flags, together with the width and precision below, describe the spec being written.
     * parseFormat resets them for each spec, and the buffer's append methods read them. leftAlign
     * also makes stack traces show every frame.
     */
    boolean leftAlign;
    boolean grouping;
    boolean zeroPad;
    boolean widthFromArg;
    int width;
    /**
     * -1 when the spec gives no precision.
     */
    int precision;

    final String format;
    final Object[] args;

    MessageFormatter(String format, Object... args) {
        this.format = format;
        this.args = args;
    }

    public static String format(String format, Object... args) {
        return new MessageFormatter(format, args).toString();
    }

    private void formatIfNeeded() {
        // With no arguments the format is returned as is, so even %% is left unprocessed.
        if (args.length > 0 && buffer == null) {
            // Starts at three times the format length, and the buffer doubles whenever it runs
            // out.
            buffer = new FormatBuffer(format.length() * 3);
            parseFormat(format, args);
        }
    }

    /**
     * The separator goes only between items, so an empty iterable gives an empty string.
     */
    public static String join(String separator, Iterable items) {
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        for (Object object : items) {
            int next = count + 1;
            if (count > 0)
                stringBuilder.append(separator);
            stringBuilder.append(object.toString());
            count = next;
        }
        return stringBuilder.toString();
    }

    /**
     * After reporting, returns true when the spec runs past the end of the format; callers then
     * stop and keep the text written so far.
     */
    boolean checkIndex(int index, int limit) {
        boolean malformed = false;
        if (index >= limit) {
            reportError(new FormatException("malformed format: %s at index %d", new Object[] { this.format, index }));
            malformed = true;
        }
        return malformed;
    }

    /**
     * Makes one pass over the format: plain chars are copied, and each spec consumes the next
     * sequential argument unless it names a position. Example: "%2$s" with ("a", "b") reads 2 and
     * then '$', so position becomes 2. args[1] "b" is written, and the sequential counter stays at
     * 0.
     */
    void parseFormat(String format, Object[] args) {
        int length = format.length();
        int argIndex = 0;
        for (int index = 0; index < length; index++) {
            char ch = format.charAt(index);
            if (ch != '%') {
                this.buffer.append(ch);
                continue;
            }
            this.width = 0;
            int cursor = index + 1;
            if (checkIndex(cursor, length))
                return;
            char spec = format.charAt(cursor);
            // a digit run ending in '$' selects the argument; otherwise it is the width
            int position = 0;
            if (spec >= '1' && spec <= '9') {
                int number = spec - 48;
                while (++cursor < length) {
                    spec = format.charAt(cursor);
                    if (spec == '$') {
                        cursor++;
                        position = number;
                        break;
                    }
                    if (spec >= '0' && spec <= '9') {
                        number = number * 10 + (spec - 48);
                        continue;
                    }
                    this.width = number;
                    break;
                }
            }
            this.widthFromArg = false;
            this.zeroPad = false;
            this.grouping = false;
            this.leftAlign = false;
            // Flags and a width are read only when the leading digits gave no width, which also
            // covers specs after n$ such as "%1$05d".
            if (this.width == 0) {
                while (true) {
                    spec = format.charAt(cursor);
                    if (spec == '*') {
                        this.widthFromArg = true;
                    } else if (spec == '0') {
                        this.zeroPad = true;
                    } else if (spec == ',') {
                        this.grouping = true;
                    } else if (spec == '-') {
                        this.leftAlign = true;
                    } else {
                        break;
                    }
                    if (++cursor >= length)
                        break;
                }
                if (checkIndex(cursor, length))
                    return;
                this.width = 0;
                // * takes the width from the next sequential argument, which must be a Number:
                // format("%*d", 6, 42) gives four spaces followed by 42.
                if (this.widthFromArg) {
                    if (argIndex >= args.length) {
                        reportError(new FormatException("missing argument for %s at index %d", new Object[] { format
                                .substring(index, cursor + 1), index }));
                    } else {
                        this.width = ((Number) args[argIndex]).intValue();
                        argIndex++;
                    }
                } else {
                    while (spec >= '0' && spec <= '9') {
                        this.width = this.width * 10 + (spec - 48);
                        if (++cursor >= length)
                            break;
                        spec = format.charAt(cursor);
                    }
                }
            }
            if (checkIndex(cursor, length))
                return;
            this.precision = -1;
            // A '.' starts the precision, so a '.' with no digits means 0.
            if (spec == '.') {
                this.precision = 0;
                while (++cursor < length) {
                    spec = format.charAt(cursor);
                    if (spec < '0' || spec > '9')
                        break;
                    this.precision = this.precision * 10 + (spec - 48);
                }
            }
            if (checkIndex(cursor, length))
                return;
            // %% writes a percent sign and takes no argument. %t and %T dump the current stack,
            // single-line or multi-line, with the width as the frame limit.
            if (spec == '%') {
                this.buffer.append('%');
            } else if (spec == 't' || spec == 'T') {
                this.buffer.appendStackDump((spec == 'T'), this.width);
            } else {
                int nextArg;
                // position is 1-based. argIndex jumps to it for this one spec, and nextArg
                // restores the sequential counter afterwards.
                if (position > 0) {
                    position--;
                    nextArg = argIndex;
                    argIndex = position;
                } else {
                    nextArg = argIndex + 1;
                }
                // A missing argument is reported and written as ??? through %s, so width padding
                // still applies.
                if (argIndex >= args.length) {
                    reportError(new FormatException("missing argument for %s at index %d", new Object[] { format
                            .substring(index, cursor + 1), index }));
                    this.buffer.appendArg('s', "???");
                } else {
                    this.buffer.appendArg(spec, args[argIndex]);
                }
                argIndex = nextArg;
            }
            // The loop's increment then moves past the conversion char.
            index = cursor;
        }
    }

    /**
     * Printing instead of throwing lets formatting continue after a bad spec.
     */
    void reportError(RuntimeException exception) {
        System.out.println("ERROR: suppressing format exception: " + exception);
    }

    @Override
    public String toString() {
        formatIfNeeded();
        return (this.buffer == null) ? this.format : this.buffer.toString();
    }

    /**
     * Growable char array that collects the output; only the first length chars are valid.
     */
    final class FormatBuffer implements CharSequence {
        char[] chars;
        int length;

        FormatBuffer(int capacity) {
            this.chars = new char[capacity];
        }

        private void grow(int size) {
            // The new capacity is twice the requested size, and only the used chars are copied.
            char[] newChars = new char[size * 2];
            System.arraycopy(this.chars, 0, newChars, 0, this.length);
            this.chars = newChars;
        }

        /**
         * Reverses the chars from 'from' to the end in place. The digit writers emit the least
         * significant digit first and then flip the run with this.
         */
        private void reverse(int from) {
            int end = this.length;
            while (true) {
                if (end - from >= 2) {
                    char c = this.chars[from];
                    this.chars[from] = this.chars[end - 1];
                    this.chars[end - 1] = c;
                    from++;
                    end--;
                    continue;
                }
                return;
            }
        }

        void append(char ch) {
            if (this.length == this.chars.length)
                grow(this.length + 1);
            char[] target = this.chars;
            int index = this.length;
            this.length = index + 1;
            target[index] = ch;
        }

        void appendStackDump(boolean multiline, int maxFrames) {
            // A fresh FormatException carries the current call stack, and appendTrace drops its
            // leading formatter frames.
            appendCauseChain(new FormatException("dump stack"), multiline, maxFrames);
        }

        @Override
        public char charAt(int index) {
            if (index < this.length)
                return this.chars[index];
            throw new IndexOutOfBoundsException(index + " >= limit=" + this.length);
        }

        boolean appendCauseChain(Throwable throwable, boolean multiline, int maxFrames) {
            // Recurses to the deepest cause first, so the root cause is written first and each
            // wrapper after it, joined by a newline or ", ". Returns false only for null, which
            // tells the caller that nothing was written.
            if (throwable == null)
                return false;
            if (appendCauseChain(throwable.getCause(), multiline, maxFrames))
                appendString(multiline ? "\n" : ", ");
            appendTrace(throwable, multiline, maxFrames);
            return true;
        }

        void appendTrace(Throwable throwable, boolean multiline, int maxFrames) {
            boolean showAll = MessageFormatter.this.leftAlign;
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            // A negative limit counts as its absolute value, and 0 means 20 frames. Only frames
            // that are actually printed count against the limit.
            if (maxFrames < 0) {
                maxFrames = -maxFrames;
            } else if (maxFrames == 0) {
                maxFrames = 20;
            }
            appendString(throwable.getClass().getName() + ": " + throwable.getLocalizedMessage());
            boolean noFrames = true;
            boolean skippingOwnFrames = true;
            boolean ellipsisShown = false;
            for (int index = 0; index < stackTrace.length && maxFrames > 0; index++) {
                StackTraceElement stackTraceElement = stackTrace[index];
                String className = stackTraceElement.getClassName();
                // Leading frames from this class, including its inner classes, are skipped until
                // the first outside frame.
                if (skippingOwnFrames) {
                    if (className.startsWith(MessageFormatter.CLASS_NAME))
                        continue;
                    skippingOwnFrames = false;
                }
                // Unless leftAlign is set, frames outside a fixed package prefix collapse to one
                // "..." per run.
                if (!showAll && !className.startsWith("flipboard.")) {
                    if (!ellipsisShown) {
                        ellipsisShown = true;
                        appendString(multiline ? "\n    " : ", ");
                        appendString("...");
                    }
                } else {
                    String frame;
                    // Single-line frames use the simple class name, as in Foo:bar:12. Multi-line
                    // frames use the full StackTraceElement text, indented by four spaces.
                    if (!multiline) {
                        int lastDot = className.lastIndexOf('.');
                        if (lastDot >= 0)
                            className = className.substring(lastDot + 1);
                        frame = MessageFormatter.format("%s:%s:%d", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber());
                    } else {
                        frame = stackTraceElement.toString();
                    }
                    maxFrames--;
                    ellipsisShown = false;
                    appendString(multiline ? "\n    " : ", ");
                    appendString(frame);
                }
                noFrames = false;
            }
            // Written when the trace is empty or holds only this class's frames.
            if (noFrames)
                appendString("<no stack trace>");
        }

        void appendFloat(float value) {
            String str = Float.toString(value);
            // Precision truncates the Float.toString output rather than rounding, and it never
            // adds zeros: 2.56 with %.1f gives 2.5, and 2.0 with %.3f stays 2.0.
            if (MessageFormatter.this.precision >= 0) {
                int strLength = str.length();
                int dot = str.lastIndexOf('.');
                if (strLength - dot > MessageFormatter.this.precision)
                    str = str.substring(0, dot + 1 + MessageFormatter.this.precision);
            }
            appendString(str);
        }

        void appendArg(char spec, Object arg) {
            // Start of this argument's text, used afterwards to measure it for width padding.
            int start = this.length;

            try {
                // A null argument for a numeric or char spec writes "null" instead of failing on a
                // cast.
                if (arg == null && "Xxudcf".indexOf(spec) >= 0) {
                    appendString("null");
                } else switch (spec) {
                    case 'E':
                    case 'e':
                        if (!appendCauseChain((Throwable) arg, (spec == 'E'), MessageFormatter.this.width))
                            appendString("null");
                        break;
                    case 'X':
                    case 'x': {
                        long value = ((Number) arg).longValue();
                        // Masking by boxed type keeps the value at its own width, so Integer -1
                        // prints as ffffffff rather than sixteen f's.
                        if (arg instanceof Integer) {
                            value &= 0xFFFFFFFFL;
                        } else if (arg instanceof Short) {
                            value &= 0xFFFFL;
                        } else if (arg instanceof Byte) {
                            value &= 0xFFL;
                        }
                        appendHex(value, spec == 'X');
                        break;
                    }
                    case 's':
                        if (arg == null)
                            arg = "null";
                        // A nested formatter is expanded in place with its own format and
                        // arguments.
                        if (arg instanceof MessageFormatter) {
                            MessageFormatter nested = (MessageFormatter) arg;
                            MessageFormatter.this.parseFormat(nested.format, nested.args);
                            break;
                        }
                        appendString(arg.toString());
                        break;
                    case 'u':
                    case 'd':
                        // %u and %d behave alike. Double and Float are truncated to whole numbers,
                        // and Byte or any other Number goes through byteValue.
                        if (arg instanceof Long || arg instanceof Double) {
                            appendDecimal(((Number) arg).longValue());
                        } else if (arg instanceof Integer || arg instanceof Float) {
                            appendDecimal(((Number) arg).intValue());
                        } else if (arg instanceof Short) {
                            appendDecimal(((Number) arg).shortValue());
                        } else {
                            appendDecimal(((Number) arg).byteValue());
                        }
                        break;
                    case 'c':
                        if (arg instanceof Character) {
                            append(((Character) arg).charValue());
                            break;
                        }
                        // A numeric argument is written as the char of its low 16 bits.
                        append((char) (((Number) arg).intValue() & 0xFFFF));
                        break;
                    case 'f':
                        appendFloat(((Number) arg).floatValue());
                        break;
                    default:
                        // An unsupported conversion is reported and writes nothing before padding.
                        MessageFormatter.this.reportError(new IllegalArgumentException("%" + spec + ": not supported. SORRY!"));
                        break;
                }
            } catch (ClassCastException classCastException) {
                // An argument of the wrong type for its spec lands here and is written as ???.
                MessageFormatter.this.reportError(new FormatException("%s not compatible with %%%s", new Object[] { arg.getClass(), Character.valueOf(spec) }));
                appendString("???");
            }
            MessageFormatter formatter = MessageFormatter.this;
            int fieldWidth = formatter.width;
            // Padding applies to whatever this argument wrote: 42 with %05d writes "42", then
            // three zeros are inserted before it, giving 00042.
            if (fieldWidth > 0) {
                int end = this.length;
                int written = end - start;
                int padding = fieldWidth - written;
                if (padding > 0) {
                    char padChar;
                    if (formatter.zeroPad) {
                        padChar = '0';
                    } else {
                        padChar = ' ';
                    }
                    if (!formatter.leftAlign) {
                        // Makes room before shifting; System.arraycopy handles the overlapping
                        // ranges as if through a temporary copy.
                        if (end + padding >= this.chars.length)
                            grow(end + padding);
                        System.arraycopy(this.chars, start, this.chars, start + padding, written);
                        this.length += padding;
                        while (--padding >= 0)
                            this.chars[start++] = padChar;
                    } else {
                        // Left alignment appends the padding after the text instead.
                        for (; written < MessageFormatter.this.width; written++)
                            append(padChar);
                    }
                }
            }
        }

        /**
         * Emits nibbles from low to high, then reverses them. The do-while writes "0" for zero,
         * and >>> lets a negative long end after 16 digits.
         */
        void appendHex(long value, boolean upperCase) {
            char[] digits;
            if (upperCase) {
                digits = MessageFormatter.DIGITS_UPPER;
            } else {
                digits = MessageFormatter.DIGITS_LOWER;
            }
            int start = this.length;
            do {
                int digit = (int) (value & 0xFL);
                append(digits[digit]);
                value >>>= 4L;
            } while (value != 0L);
            reverse(start);
        }

        void appendDecimal(long value) {
            // The sign is written before start, so reversing the digits leaves it in front.
            if (value < 0L) {
                append('-');
                value = -value;
            }
            int start = this.length;
            int digitCount = 0;
            do {
                // A comma goes before every fourth digit from the right: 1234567 is built as
                // 765,432,1 and reversed to 1,234,567.
                if (MessageFormatter.this.grouping && digitCount == 3) {
                    append(',');
                    digitCount = 0;
                }
                append((char) (int) (value % 10L + 48L));
                value /= 10L;
                digitCount++;
            } while (value != 0L);
            reverse(start);
        }

        void appendString(String text) {
            char padChar;
            int textLength = text.length();
            MessageFormatter formatter = MessageFormatter.this;

            if (formatter.zeroPad) {
                padChar = '0';
            } else {
                padChar = ' ';
            }
            // Right alignment pads before the text here, while left-aligned padding is added later
            // by appendArg.
            if (!formatter.leftAlign && formatter.width > 0) {
                int padding = formatter.width - textLength;
                while (--padding >= 0)
                    append(padChar);
            }
            int end = this.length;
            // Capacity is checked once, so getChars can copy the whole text in one step.
            if (end + textLength >= this.chars.length)
                grow(end + textLength);
            text.getChars(0, textLength, this.chars, this.length);
            this.length += textLength;
        }

        @Override
        public int length() {
            return this.length;
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return new String(this.chars, 0, this.length);
        }
    }

    /**
     * Its message is built by a MessageFormatter, so %s and %d in it follow the same rules.
     */
    static class FormatException extends RuntimeException {
        FormatException(String format, Object... args) {
            super(new MessageFormatter(format, args).toString());
        }
    }
}
