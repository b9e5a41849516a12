/*
 * Plain data holder for one news item, filled by Gson from feed JSON by field name; every value is
 * a string.
 */
package vivian.com.levi24htintuc.model;

public class Article
{
    public String id;
    public String title;
    public String site;
    public String sub_site;
    public String source;
    public String thumb;
    public String content;
    public String publishedDate;
    public String summary;
    public String nextpage;
    public String viewCount;
}
