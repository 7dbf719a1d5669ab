package su.obvaza.telegram.infrastructure.service;

import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Utility class. Парсер HTML
 */
@UtilityClass
public class HtmlParser {

    /**
     * Возвращает parsed HTML String, при условии, что исходная строка содержит HTML теги
     */
    public static String parseHtmlWithNewLines(String htmlString) {
        //RegEx check for presence of HTML tags in the String
        Pattern htmlPattern = Pattern.compile(".*\\<[^>]+>.*", Pattern.DOTALL);
        // DOTALL lets the tag check span line breaks; a string with no tag is returned unchanged.
        boolean isHTML = htmlPattern.matcher(htmlString).matches();

        //If string is indeed HTML, parse it
        if (isHTML) {
            Document document = Jsoup.parse(htmlString);
            // Pretty printing is off so only the inserted newlines appear in the output.
            document.outputSettings().prettyPrint(false);
            // Line and paragraph breaks become newlines before cleaning strips those tags.
            document.select("br").before("\n");
            document.select("p").before("\n");
            String htmlToClear = document.body().html().replace("&nbsp;", "");

            // Only these inline tags and the link href survive; other markup is removed and its
            // text kept.
            final var whitelist = Safelist.none()
                    .addTags("b", "i", "a", "code", "pre", "strong", "em", "s", "u")
                    .addAttributes("a", "href")
                    .preserveRelativeLinks(true);

            return Jsoup.clean(htmlToClear, "http://", whitelist, document.outputSettings());
        }
        return htmlString;
    }
}
