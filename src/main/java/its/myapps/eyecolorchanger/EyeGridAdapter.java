package its.myapps.eyecolorchanger;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import api.EyeItem;
import billing.AdRemovalStatus;

/**
 * Shows the lenses of one eye group: a plain colour ("#rrggbb"), a custom eye saved in the app's
 * files ("abc_N"), an image from the catalogue server ("http...") or a bundled asset under eye/.
 * The list is the group's own, so items appended here stay in the group and items the group
 * removes are only announced here.
 */
public class EyeGridAdapter extends RecyclerView.Adapter<EyeGridAdapter.EyeViewHolder> {

    public interface EyeItemListener {
        void onItemClicked(EyeItem item);

        void onItemDeleted(EyeItem item);
    }

    private List<EyeItem> items;
    /**
     * Whether the whole list shows the lock mark; items that are locked themselves show it anyway.
     */
    private boolean locked;
    private final AdRemovalStatus status;
    private final EyeItemListener listener;

    public EyeGridAdapter(List<EyeItem> items, boolean locked, AdRemovalStatus status, EyeItemListener listener) {
        this.items = items;
        this.locked = locked;
        this.status = status;
        this.listener = listener;
    }

    public void setItems(List<EyeItem> items, boolean locked) {
        this.items = items;
        this.locked = locked;
        notifyDataSetChanged();
    }

    public void addItems(List<EyeItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    /**
     * The group has already taken the item out of the shared list; this only tells the view. A
     * position of -1 means the group did not hold it.
     */
    public void removeItem(int position) {
        if (position < 0) return;
        notifyItemRemoved(position);
    }

    /**
     * Turns the list's lock mark off once its group is unlocked; the caller rebinds the rows.
     */
    public void setLockEnabled(boolean enabled) {
        this.locked = enabled;
    }

    @NonNull
    @Override
    public EyeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.eye_item, parent, false);
        return new EyeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EyeViewHolder holder, int position) {
        EyeItem item = items.get(position);
        String value = item.getValue();
        Context context = holder.itemView.getContext();

        // A Glide load still running for this recycled row would otherwise replace the new image.
        if (holder.fromGlide) {
            Glide.with(context).clear(holder.image);
            holder.fromGlide = false;
        }
        if (value.startsWith("#")) {
            holder.image.setImageDrawable(new ColorDrawable(Color.parseColor(value)));
        } else if (value.contains("abc_")) {
            try (InputStream in = context.openFileInput(value)) {
                holder.image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                holder.image.setImageDrawable(null);
            }
        } else if (value.startsWith("http")) {
            holder.fromGlide = true;
            Glide.with(context).load(value).into(holder.image);
        } else {
            try (InputStream in = context.getAssets().open("eye/" + value)) {
                holder.image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                holder.image.setImageDrawable(null);
            }
        }

        boolean showLock = !status.isPro() && (item.isLocked() || locked);
        holder.lock.setVisibility(showLock ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(v -> listener.onItemClicked(item));
        // Only custom eyes can be deleted.
        holder.itemView.setOnLongClickListener(v -> {
            if (!value.contains("abc_")) return false;
            listener.onItemDeleted(item);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class EyeViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final View lock;
        boolean fromGlide;

        EyeViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.eye_image);
            lock = view.findViewById(R.id.lock);
        }
    }
}
