/*
 * Plain data holder for settings fields, with no behavior of its own.
 */
package vivian.com.levi24htintuc.model;

public class Config
{
    public boolean intersial;
    public String moreapp;
    public int timetoshow;
    public String msg;
    public boolean banner;
}
