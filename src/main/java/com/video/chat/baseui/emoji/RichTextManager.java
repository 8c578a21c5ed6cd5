/*
 * Converts chat text into styled Spannable text. init parses two asset XML lists into emoji and
 * smiley tables held by the shared instance, and the matching methods look text up against those
 * tables and return positions in a Spans record. The replace overloads that take a CharSequence do
 * not use the tables: they strip [link] and [font] markup and attach click, color and size spans
 * that the flag bits select. Before init has run, matching finds no emoji or smiley, while markup
 * handling still works. EmojiSpan draws a drawable centered vertically on its text line.
 */
package com.video.chat.baseui.emoji;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;

import com.video.chat.baseui.base.BaseTextView;
import com.video.chat.util.JsonUtil;
import com.video.chat.util.UnicodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

public class RichTextManager {
    /**
     * Bits combined into the flag argument of replace. FLAG_FONT_SIZE only has an effect together
     * with FLAG_FONT_HIGHLIGHT, because a size span is set only after its color span has been set.
     */
    public static final int FLAG_LINK_CLICKABLE = 1;
    public static final int FLAG_LINK_HAS_UNDER_LINE = 1 << 1;
    public static final int FLAG_FONT_HIGHLIGHT = 1 << 2;
    public static final int FLAG_FONT_SIZE = 1 << 3;
    public static final int DEFAULT_LINK_COLOR = Color.parseColor("#1d79c0");

    private static final boolean EMOJI_FULL_MODE = false;

    /**
     * Both groups are non-greedy: group 1 is the attribute text and group 2 the shown text, and
     * the first closing tag ends a match. Since . does not match a line break, markup that spans
     * lines is left as it is.
     */
    private static final Pattern FONT_REGULAR = Pattern.compile("\\[font attributes=\"(.+?)\"\\](.+?)\\[/font\\]");
    private static final Pattern LINK_REGULAR = Pattern.compile("\\[link attributes=\"(.+?)\"\\](.+?)\\[/link\\]");
    /**
     * Created on the first getInstance call, then shared along with the tables that init fills.
     */
    private static RichTextManager _ins = null;

    /**
     * Holds every emoji item from emoji.xml, keyed by its first code point; mEmojiBeans holds only
     * the subset offered for picking.
     */
    private SparseArray<EmoticonBean> mEmojisMap = new SparseArray<>(1024);
    private ArrayList<EmoticonBean> mEmojiBeans = new ArrayList<>(1 << 10);

    /**
     * Maps smiley id text to its bean. mSmilyPattern is the alternation of all ids and stays null
     * until a smiley file with at least one item has been parsed.
     */
    private HashMap<String, EmoticonBean> mSmiliesMap = new HashMap<>(1 << 7);
    private ArrayList<EmoticonBean> mSmilyBeans = new ArrayList<>(1 << 7);
    private Pattern mSmilyPattern;

    private ArrayList<EmoticonBean> mYanBeans = new ArrayList<>(1 << 6);


    private RichTextManager() {
    }

    /**
     * The key down and up are sent from a new thread because a sync send waits until the event has
     * been handled. Any exception is only printed.
     */
    public static void simulateKeyPress(final int keyCode) {
        new Thread() {
            @Override
            public void run() {
                try {
                    Instrumentation inst = new Instrumentation();
                    inst.sendKeyDownUpSync(keyCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Only the first call creates the object; every later call returns that same object with its
     * tables.
     */
    public static RichTextManager getInstance() {
        if (_ins == null) {
            _ins = new RichTextManager();
        }
        return _ins;
    }

    /**
     * The list is copied, so callers can change it without touching the table, but the beans
     * themselves are shared.
     */
    public List<EmoticonBean> getEmojis() {
        return new ArrayList<>(mEmojiBeans);
    }

    public List<EmoticonBean> getSmilies() {
        return new ArrayList<>(mSmilyBeans);
    }

    public List<EmoticonBean> getYanWords() {
        return new ArrayList<>(mYanBeans);
    }

    /**
     * Returns null for a code point that emoji.xml did not provide.
     */
    public EmoticonBean getEmoji(int codePoint) {
        return mEmojisMap.get(codePoint);
    }

    public EmoticonBean getSimly(String simly) {
        return mSmiliesMap.get(simly);
    }

    /**
     * Puts an ImageSpan with the matched item's drawable over each smiley and emoji in source.
     * Without any match, the plain string is set.
     */
    @Deprecated
    public void replace(Context context, BaseTextView textView, final String source) {
        // Smiley matches come first and emoji matches are appended after them, so index i of the
        // three lists is not in text order.
        Spans spans = matchEmojis(matchSmilies(source), source);
        Spannable span = null;
        if (spans.notEmpty()) {
            span = new SpannableString(source);
            for (int i = 0; i < spans.getBeens().size(); i++) {
                ImageSpan imageSpan = new ImageSpan(context, spans.getBeens().get(i).fileResId);
                span.setSpan(imageSpan, spans.getStart().get(i), spans.getEnd().get(i),
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        if (span != null) {
            textView.setText(span);
        } else {
            textView.setText(source);
        }
    }

    /**
     * Default link color with flag 1: links become clickable without an underline, and font markup
     * is removed but not styled.
     */
    public Spannable replace(Context context, final CharSequence source) {
        return replace(source, 0, 1, DEFAULT_LINK_COLOR);
    }

    public Spannable replace(Context context, final CharSequence source, int linkColor) {
        return replace(source, 0, 1, linkColor);
    }

    public Spannable replace(final CharSequence source, int linkColor) {
        if (source == null) {
            return null;
        }
        return matchLinks(source, FLAG_LINK_CLICKABLE, linkColor);
    }

    /**
     * A null source gives null. Otherwise all link and font markup is removed whatever the flag,
     * and flag only decides which spans are put on the remaining text.
     */
    public Spannable replace(final CharSequence source, int spanSize, int flag, int linkColor) {
        if (source == null) {
            return null;
        }
        return matchLinks(source, flag, linkColor);
    }

    /**
     * Removes every ImageSpan found across the whole of source and leaves its text unchanged.
     */
    public void replace(Context context, Editable source, final String string) {
        ImageSpan spans[] = source.getSpans(0, source.toString().length(), ImageSpan.class);
        if (spans != null) {
            for (ImageSpan span : spans) {
                source.removeSpan(span);
            }
        }
    }

    /**
     * Smiley matches are added first, then emoji matches are appended to the same Spans.
     */
    public Spans matchEmoticonSpans(String text) {
        return matchEmojis(matchSmilies(text), text);
    }

    private Spans matchSmilies(CharSequence source) {
        Spans spans = new Spans();
        // Without a compiled pattern, meaning smily.xml gave no item yet, the result is empty.
        if (source != null && mSmilyPattern != null) {
            Matcher matcher = mSmilyPattern.matcher((CharSequence) source);
            while (matcher.find()) {
                // group() is one of the quoted ids, so the map lookup finds its bean; Spans.add
                // ignores a null.
                spans.add(mSmiliesMap.get(matcher.group()), matcher.start(), matcher.end());
            }
        }
        return spans;
    }

    /**
     * Null or empty input gives false. Only emojis are checked, not smilies.
     */
    public boolean containEmoji(String src) {
        if (TextUtils.isEmpty(src)) {
            return false;
        }
        Spans spans = matchEmojis(new Spans(), src);
        return spans.notEmpty();
    }

    private Spans matchEmojis(Spans spans, String source) {
        if (source != null) {
            int strLen = source.length(), realStrLen = source.codePointCount(0, strLen);
            int index = 0;
            // index advances by each code point's char count. A surrogate pair such as U+1F600
            // moves index by 2, so each code point is visited once and the loop ends at either
            // bound.
            for (int i = 0; i < realStrLen && index < strLen; i++) {
                int codePoint = source.codePointAt(index);
                int charCount = Character.charCount(codePoint);
                int end = index + charCount;
                // Only supplementary code points (two chars) are looked up, so a map entry below
                // U+10000 is never matched here.
                if (charCount > 1) {// emoji occupy more than 1 char
                    EmoticonBean emoji = mEmojisMap.get(codePoint);
                    if (emoji != null) {
                        spans.add(emoji, index, end);
                    }
                }
                index = end;
            }
        }
        return spans;
    }

    /**
     * Two passes: links over the original source, then fonts over the text with the link markup
     * removed. Positions from each match are shifted back by linkLenOffset, the markup length
     * already removed in that pass, to index into sb; link positions after a font move left with
     * its removed markup.
     */
    private SpannableString matchLinks(CharSequence source, int flag, int linkNormalColor) {
        // sb is edited in place as markup is removed. Match positions are kept as decimal strings
        // and parsed back when the spans are set.
        SpannableStringBuilder sb = new SpannableStringBuilder(source);

        ArrayList<String> ends = new ArrayList<>(),
                links = new ArrayList<>(),
                fontAttributes = new ArrayList<>(),
                fonts = new ArrayList<>();

        // Example: for ab[link attributes="x"]cd[/link] the match covers 2..32 and the shown text
        // cd is 2 chars. That removes 28 chars, records the link as 2..4, and shifts any later
        // match back by 28.
        int linkLenOffset = 0;
        Matcher m = LINK_REGULAR.matcher(source);
        while (m.find()) {
            final String matched = m.group(0);
            final int start = m.start(0) - linkLenOffset, end = m.end(0) - linkLenOffset;
            final String attributes = m.group(1), link_name = m.group(2);
            final int curLenOffset = matched.length() - link_name.length();

            sb.replace(start, end, link_name);
            linkLenOffset += curLenOffset;
            // ends holds each link's attribute text and links holds its start and end, so link i
            // sits at 2i and 2i+1.
            ends.add(attributes);
            links.add(Integer.valueOf(start).toString());
            links.add(Integer.valueOf(end - curLenOffset).toString());
        }
        // Fonts are matched in the text with link markup already removed, so positions here are in
        // that text and the offset starts again at 0.
        m = FONT_REGULAR.matcher(sb.toString());
        linkLenOffset = 0;
        while (m.find()) {
            final String matched = m.group(0);
            final int start = m.start(0) - linkLenOffset, end = m.end(0) - linkLenOffset;
            final String attributes = m.group(1), font_name = m.group(2);
            final int curLenOffset = matched.length() - font_name.length();

            sb.replace(start, end, font_name);
            linkLenOffset += curLenOffset;
            // Link positions at or after this font's end move left by the removed markup;
            // positions before it stay where they are.
            shiftLinksAfter(links, end, curLenOffset);
            fontAttributes.add(attributes);
            fonts.add(Integer.valueOf(start).toString());
            fonts.add(Integer.valueOf(end - curLenOffset).toString());
        }

        final SpannableString ss = new SpannableString(sb);
        int linkStart, linkEnd, fontStart, fontEnd;
        // The attribute text becomes the link target, and the span is inclusive at both ends.
        if ((flag & FLAG_LINK_CLICKABLE) == FLAG_LINK_CLICKABLE) {
            final boolean isUnderLine = (flag & FLAG_LINK_HAS_UNDER_LINE) == FLAG_LINK_HAS_UNDER_LINE;
            for (int i = 0; i < ends.size(); i++) {
                linkStart = Integer.parseInt(links.get(i << 1));
                linkEnd = Integer.parseInt(links.get((i << 1) + 1));
                ss.setSpan(new LinkSpan(ends.get(i), linkNormalColor, isUnderLine),
                        linkStart, linkEnd,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        if ((flag & FLAG_FONT_HIGHLIGHT) == FLAG_FONT_HIGHLIGHT) {
            int size;
            ForegroundColorSpan fontClrSpan;
            JSONObject jsonObj;
            String colorClr;
            Integer fontColor;
            final int fontCount = fontAttributes.size();
            for (int i = 0; i < fontCount; i++) {
                fontStart = Integer.parseInt(fonts.get(i << 1));
                fontEnd = Integer.parseInt(fonts.get((i << 1) + 1));

                // Each font's attribute text is read as Base64 of a JSON object with color and
                // size.
                jsonObj = parseFontAttributes(fontAttributes.get(i));
                if (jsonObj != null) {
                    colorClr = jsonObj.optString("color");
                    if (!TextUtils.isEmpty(colorClr)) {
                        colorClr = colorClr.trim();
                        // A bare hex value such as ff0000 becomes #ff0000.
                        if (!colorClr.startsWith("#")) {
                            colorClr = "#" + colorClr;
                        }

                        fontColor = null;
                        // Color.parseColor throws IllegalArgumentException on text it cannot read.
                        // In that case no color span is set and no size span either.
                        try {
                            fontColor = Color.parseColor(colorClr);
                        } catch (Exception e) {
                        }

                        if (fontColor != null) {
                            ss.setSpan(fontClrSpan = new ForegroundColorSpan(fontColor.intValue()),
                                    fontStart, fontEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            if ((flag & FLAG_FONT_SIZE) == FLAG_FONT_SIZE) {
                                size = jsonObj.optInt("size", 0);
                                if (size > 0) {
                                    // The size is halved and read as dip, so 28 gives 14dp.
                                    ss.setSpan(new AbsoluteSizeSpan(size / 2, true),
                                            fontStart, fontEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                }
            }
        }
        return ss;
    }

    /** Moves the link positions at or after end left by the markup length removed there. */
    private static void shiftLinksAfter(ArrayList<String> links, int end, int removed) {
        for (int i = 0; i < links.size(); i++) {
            final int linkPos = Integer.parseInt(links.get(i));
            if (linkPos >= end) {
                links.set(i, Integer.valueOf(linkPos - removed).toString());
            }
        }
    }

    /** Attribute text that is not Base64 gives null, as attribute text that is not JSON does. */
    private static JSONObject parseFontAttributes(String attributes) {
        try {
            return JsonUtil.getJSONObject(new String(Base64.decode(attributes, Base64.DEFAULT)));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * emoji.xml is loaded before smily.xml. A failure in one is printed and the other still loads.
     * Calling init again clears both bean lists at startDocument, and map entries with the same
     * key are replaced.
     */
    public void init(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getResources().getAssets().open("emoji.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, new EmojiXMLContentHandler(context));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        try {
            inputStream = context.getResources().getAssets().open("smily.xml");
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, new SmilyXMLContentHandler(context));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Fills the smiley list and map and builds their pattern from the item elements, as each item
     * is parsed.
     */
    class SmilyXMLContentHandler extends DefaultHandler2 {
        final Context mContext;
        StringBuffer patternString = new StringBuffer();

        SmilyXMLContentHandler(Context context) {
            mContext = context;
        }

        @Override
        public void startDocument() throws SAXException {
            mSmilyBeans.clear();
            patternString.append('(');
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (TextUtils.equals(localName, "item")) {
                final EmoticonBean emSimly = new EmoticonBean(EmoticonBean.TYPE.SMILY);
                emSimly.string = attributes.getValue("id");
                // getIdentifier gives 0 when no drawable has that name, and the bean is still
                // added.
                emSimly.fileResId = mContext.getResources().getIdentifier(attributes.getValue("name"), "drawable", mContext.getPackageName());

                // Pattern.quote makes characters such as ( or ) in an id match literally. Each id
                // is followed by |.
                patternString.append(Pattern.quote(emSimly.string));
                patternString.append('|');
                mSmiliesMap.put(emSimly.string, emSimly);
                mSmilyBeans.add(emSimly);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
        }

        @Override
        public void endDocument() throws SAXException {
            // With at least one item, the trailing | becomes the closing ), so ids :) and :( give
            // (\Q:)\E|\Q:(\E). Alternatives are tried in file order, so an id that is a prefix of
            // a later one wins wherever both could match.
            if (patternString.length() > 1) {
                patternString.setCharAt(patternString.length() - 1, ')');
                mSmilyPattern = Pattern.compile(patternString.toString(), Pattern.UNICODE_CASE);
            }
            super.endDocument();
        }
    }

    class EmojiXMLContentHandler extends DefaultHandler2 {
        final Context mContext;

        EmojiXMLContentHandler(Context context) {
            mContext = context;
        }

        @Override
        public void startDocument() throws SAXException {
            mEmojiBeans.clear();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (TextUtils.equals(localName, "item")) {
                EmoticonBean emEmoji = new EmoticonBean(EmoticonBean.TYPE.EMOJI);
                emEmoji.string = UnicodeUtils.unicodeToUtf8(attributes.getValue("id"));
                // The key is the first code point of the converted id; any further code points of
                // the id are not part of the key.
                emEmoji.codePoint = UnicodeUtils.stringToCodePoints(emEmoji.string, 0, emEmoji.string.length())[0];
                emEmoji.fileResId = mContext.getResources().getIdentifier(attributes.getValue("name"), "drawable", mContext.getPackageName());
                // Every item goes into the lookup map, including those left out of the picker list
                // below.
                mEmojisMap.put(emEmoji.codePoint, emEmoji);
                // only the emoticons block, without U+1F641..U+1F644
                if (emEmoji.codePoint >= 0x1F600 && emEmoji.codePoint <= 0x1F64F && (emEmoji.codePoint < 0x1f641 || emEmoji.codePoint > 0x1f644)) {
                    mEmojiBeans.add(emEmoji);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
        }
    }

    /**
     * An ImageSpan that centers its drawable on the line and gives the line enough height for it.
     */
    class EmojiSpan extends ImageSpan {
        public EmojiSpan(Drawable d) {
            super(d);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable d = getDrawable();
            Rect rect = d.getBounds();
            if (fm != null) {
                Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
                int fontHeight = fmPaint.bottom - fmPaint.top;
                int drHeight = rect.bottom - rect.top;

                // Example: with a font height of 40 and a drawable height of 60, centerY is 30 -
                // 20 = 10 and ascent is -(30 + 20) = -50. The line then spans 60, the drawable's
                // height, split evenly around the text.
                int centerY = drHeight / 2 - fontHeight / 2;
                fm.ascent = -(drHeight / 2 + fontHeight / 2);
                fm.descent = centerY;

                fm.bottom = fm.descent;
                fm.top = fm.ascent;
            }
            // The width is the right edge of the bounds, so the bounds must already be set and
            // start at left 0 for this to equal the drawable's width.
            return rect.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable d = getDrawable();
            canvas.save();
            int transY = ((bottom - top) - d.getBounds().bottom) / 2 + top;

            canvas.translate(x, transY);
            d.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Three parallel lists: entry i of beens, start and end describe one match. The getters return
     * the live lists, not copies.
     */
    public static class Spans {
        private ArrayList<EmoticonBean> beens = new ArrayList<>(32);
        private ArrayList<Integer> start = new ArrayList<>(32);
        private ArrayList<Integer> end = new ArrayList<>(32);

        /**
         * A null bean is dropped, so the three lists always stay the same length.
         */
        void add(EmoticonBean been, int start, int end) {
            if (been != null) {
                beens.add(been);
                this.start.add(start);
                this.end.add(end);
            }
        }

        public boolean notEmpty() {
            return beens.size() != 0;
        }

        public ArrayList<EmoticonBean> getBeens() {
            return beens;
        }

        public ArrayList<Integer> getStart() {
            return start;
        }

        public ArrayList<Integer> getEnd() {
            return end;
        }
    }

    public interface RichClickListener {
        /**
         * Receives the attribute text of the link that was clicked.
         */
        void onClick(String link);
    }

    /**
     * Strips markup and sets font spans the same way as the three-argument form. Here each link
     * gets a ClickableSpan that passes its attribute text to listener and is exclusive at both
     * ends.
     */
    private SpannableString matchLinks(CharSequence source, int flag, int linkNormalColor, RichClickListener listener) {
        SpannableStringBuilder sb = new SpannableStringBuilder(source);

        ArrayList<String> ends = new ArrayList<>(),
                links = new ArrayList<>(),
                fontAttributes = new ArrayList<>(),
                fonts = new ArrayList<>();

        int linkLenOffset = 0;
        Matcher m = LINK_REGULAR.matcher(source);
        while (m.find()) {
            final String matched = m.group(0);
            final int start = m.start(0) - linkLenOffset, end = m.end(0) - linkLenOffset;
            final String attributes = m.group(1), link_name = m.group(2);
            final int curLenOffset = (matched != null ? matched.length() : 0) - (link_name != null ? link_name.length() : 0);

            sb.replace(start, end, link_name);
            linkLenOffset += curLenOffset;
            ends.add(attributes);
            links.add(Integer.valueOf(start).toString());
            links.add(Integer.valueOf(end - curLenOffset).toString());
        }
        m = FONT_REGULAR.matcher(sb.toString());
        linkLenOffset = 0;
        while (m.find()) {
            final String matched = m.group(0);
            final int start = m.start(0) - linkLenOffset, end = m.end(0) - linkLenOffset;
            final String attributes = m.group(1), font_name = m.group(2);
            final int curLenOffset = (matched != null ? matched.length() : 0) - (font_name != null ? font_name.length() : 0);

            sb.replace(start, end, font_name);
            linkLenOffset += curLenOffset;
            shiftLinksAfter(links, end, curLenOffset);
            fontAttributes.add(attributes);
            fonts.add(Integer.valueOf(start).toString());
            fonts.add(Integer.valueOf(end - curLenOffset).toString());
        }

        final SpannableString ss = new SpannableString(sb);
        int linkStart, linkEnd, fontStart, fontEnd;
        if ((flag & FLAG_LINK_CLICKABLE) == FLAG_LINK_CLICKABLE) {
            final boolean isUnderLine = (flag & FLAG_LINK_HAS_UNDER_LINE) == FLAG_LINK_HAS_UNDER_LINE;
            for (int i = 0; i < ends.size(); i++) {
                linkStart = Integer.parseInt(links.get(i << 1));
                linkEnd = Integer.parseInt(links.get((i << 1) + 1));
                final String mUrl = ends.get(i);
                ss.setSpan(new ClickableSpan() {
                               @Override
                               public void onClick(View widget) {
                                   // With a null listener, a click does nothing.
                                   if (listener != null) {
                                       listener.onClick(mUrl);
                                   }
                               }

                               @Override
                               public void updateDrawState(TextPaint ds) {
                                   // The underline and color come from the flag and color passed
                                   // in, not from the text's own paint settings.
                                   ds.setUnderlineText(isUnderLine);
                                   ds.setColor(linkNormalColor);
                               }
                           },
                        linkStart, linkEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if ((flag & FLAG_FONT_HIGHLIGHT) == FLAG_FONT_HIGHLIGHT) {
            int size;
            ForegroundColorSpan fontClrSpan;
            JSONObject jsonObj;
            String colorClr;
            Integer fontColor;
            final int fontCount = fontAttributes.size();
            for (int i = 0; i < fontCount; i++) {
                fontStart = Integer.parseInt(fonts.get(i << 1));
                fontEnd = Integer.parseInt(fonts.get((i << 1) + 1));

                jsonObj = parseFontAttributes(fontAttributes.get(i));
                if (jsonObj != null) {
                    colorClr = jsonObj.optString("color");
                    if (!TextUtils.isEmpty(colorClr)) {
                        colorClr = colorClr.trim();
                        if (!colorClr.startsWith("#")) {
                            colorClr = "#" + colorClr;
                        }

                        fontColor = null;
                        try {
                            fontColor = Color.parseColor(colorClr);
                        } catch (Exception e) {
                        }

                        if (fontColor != null) {
                            ss.setSpan(fontClrSpan = new ForegroundColorSpan(fontColor.intValue()),
                                    fontStart, fontEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            if ((flag & FLAG_FONT_SIZE) == FLAG_FONT_SIZE) {
                                size = jsonObj.optInt("size", 0);
                                if (size > 0) {
                                    ss.setSpan(new AbsoluteSizeSpan(size / 2, true),
                                            fontStart, fontEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                    }
                }
            }
        }
        return ss;
    }

    /**
     * Only links get spans here; font markup is removed but not styled.
     */
    public Spannable replace(final CharSequence source, int lineNormalColor, RichClickListener richClickListener) {
        if (source == null) {
            return null;
        }
        return matchLinks(source, FLAG_LINK_CLICKABLE, lineNormalColor, richClickListener);
    }
}
