/*
 * Backs a list of banner rows. Each row shows an entry's title, carries the entry's tag on its
 * text view, and shows an image that ImageLoader fetches from the entry's URL and the callback
 * decodes into the row. getItem and getItemId both return the position, not the BannerEntry.
 */
package its.myapps.eyecolorchanger;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import banner.ImageLoader;
import banner.BannerEntry;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.List;

public class ImageListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<BannerEntry> items;
    private final ImageLoader imageLoader;

    ImageListAdapter(Activity a, List<BannerEntry> items) {
        this.items = items;
        this.inflater = (LayoutInflater) a.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = new ImageLoader(a);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * A new row and holder are made on every call. The callback captures this holder, so the
     * downloaded image goes to the row that this call returned.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder = new ViewHolder();

        View vi = inflater.inflate(R.layout.add_list_item, null);
        holder.textView = vi.findViewById(R.id.text_);
        holder.imageView = vi.findViewById(R.id.networkImageView);


        final BannerEntry banner = items.get(position);
        holder.textView.setTag(banner.getTag());
        holder.textView.setText(banner.getTitle());
        imageLoader.loadImage(banner.getImageUrl(), new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                try {
                    if (response.body() != null) {
                        // decodeByteArray returns null for bytes that aren't an image, which
                        // clears the ImageView.
                        byte[] bytes = response.body().bytes();
                        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        holder.imageView.setImageBitmap(bm);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // After a failed download, the row keeps whatever image its layout gives it.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        return vi;
    }

    public static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
