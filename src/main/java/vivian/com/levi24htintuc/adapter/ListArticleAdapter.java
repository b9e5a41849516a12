/*
 * Binds each Article in a shared list to a row inflated from the my_grid layout, filling title and
 * source text and loading the thumbnail through Picasso. The owner sets the public width, height
 * and placeholder fields before rows are drawn, and getView reads them for every thumbnail
 * request.
 */
package vivian.com.levi24htintuc.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vivian.com.levi24htintuc.R;
import vivian.com.levi24htintuc.model.Article;

public class ListArticleAdapter extends ArrayAdapter<Article>
{
    /**
     * Holds the article of the row most recently bound; each getView call overwrites it.
     */
    Article article;
	public
	Drawable placeholder;
    public int width;
    public int height;

	/**
	 * The same list instance is handed to the superclass, so items the owner adds to it show up
	 * after notifyDataSetChanged.
	 */
	ArrayList<Article> array;
    private Context context;

	public ListArticleAdapter(Context context, int textViewResourceId, ArrayList<Article> array)
	{
        super(context, textViewResourceId, array);
        this.array = array;
        this.context = context;
	}

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions report type 0 and odd ones type 1, so a recycled row is only reused for a
        // row of the same parity; position 7 gets type 1.
        return (position % 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip inflation; their text and image are overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.my_grid, null);
        }
        article = array.get(position);
        if (article != null) {
            TextView tvTitle = (TextView) convertView.findViewById(R.id.title);
            TextView tvSource = (TextView) convertView.findViewById(R.id.source);
            tvTitle.setText(article.title);
            tvSource.setText(article.source);
            ImageView imageviewThumb = (ImageView)convertView.findViewById(R.id.imageviewThumb);

            // Picasso scales the image to width by height and shows placeholder until the download
            // finishes.
            Picasso.with(context).load(article.thumb).resize(width, height).placeholder(placeholder).into(imageviewThumb);
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView source;

        public ViewHolder(View v) {
            image = (ImageView) v.findViewById(R.id.imageviewThumb);
            title = (TextView) v.findViewById(R.id.title);
            source = (TextView) v.findViewById(R.id.source);
        }
    }
}
