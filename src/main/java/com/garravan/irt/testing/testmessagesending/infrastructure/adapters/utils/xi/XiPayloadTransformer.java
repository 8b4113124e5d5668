package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits the SOAP part of a recorded XI 3.0 message before it is sent again.
 */
public final class XiPayloadTransformer {

    /**
     * Group 4 is the text between the tags; the namespace prefix is optional. For example,
     * "<x:MessageId>old</x:MessageId>" becomes "<x:MessageId>new</x:MessageId>".
     */
    private static final Pattern MESSAGE_ID_PATTERN = Pattern.compile("(<(\\w+:)?MessageId(\\s[^>]*)?>)([^<]*)(</(\\w+:)?MessageId>)");
    /**
     * Matches both the self-closing and the paired form. DOTALL lets the paired form span lines,
     * and the lazy ".*?" stops at the first closing tag.
     */
    private static final Pattern HOP_LIST_PATTERN = Pattern.compile(
        "<(\\w+:)?HopList(\\s[^>]*)?/>|<(\\w+:)?HopList(\\s[^>]*)?>.*?</(\\w+:)?HopList>\\s*", Pattern.DOTALL
    );

    private XiPayloadTransformer() {
    }

    /**
     * Only the first MessageId is the id of the message itself; later ones (in reference headers)
     * stay as they are.
     */
    public static String replaceFirstMessageId(String payload, String newMessageId) {
        Matcher matcher = MESSAGE_ID_PATTERN.matcher(payload);
        if (!matcher.find()) {
            return payload;
        }
        return payload.substring(0, matcher.start(4)) + newMessageId + payload.substring(matcher.end(4));
    }

    /**
     * The hop list of the recorded message would make the receiving runtime treat the message as
     * already processed by the listed hops.
     */
    public static String removeHopList(String payload) {
        // Every hop list is removed, not only the first, along with whitespace after a paired one.
        return HOP_LIST_PATTERN.matcher(payload).replaceAll("");
    }
}
