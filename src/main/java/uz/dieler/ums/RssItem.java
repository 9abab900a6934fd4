package uz.dieler.ums;

/**
 * One item of the news feed, as read from its RSS item element.
 */
public class RssItem {
    public String title = "";
    public String description = "";
    public String link = "";
}
