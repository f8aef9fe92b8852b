/*
 * Shows a list of ride offers, each a JSONObject, in a RecyclerView. setItems copies and reorders
 * the offers, then redraws the whole list. onBindViewHolder fills one row from the offer's
 * optional fields and starts a profile-photo fetch through an ApiClient that is created on first
 * use. It also wires the row's two buttons to the Listener, passing that row's offer.
 */
package com.pribevex.tuktuk;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class OfferAdapter extends RecyclerView.Adapter<OfferAdapter.Holder> {
    /**
     * Callback that receives the exact offer object bound to the row whose button was tapped.
     */
    public interface Listener {
        void onAccept(JSONObject offer);
        void onReject(JSONObject offer);
    }
    private final List<JSONObject> items = new ArrayList<>();
    private final Listener listener;
    /**
     * Created in the first onCreateViewHolder from the parent's context, then reused for every
     * later photo request.
     */
    private ApiClient api;
    public OfferAdapter(Listener listener) { this.listener = listener; }
    public void setItems(List<JSONObject> offers) {
        items.clear();
        if (offers != null) items.addAll(offers);
        // Offers with a positive ETA come first, nearest first; a missing or non-positive ETA
        // sorts as Integer.MAX_VALUE, so it goes last. Equal ETAs are ordered by rating, highest
        // first: ETAs 120, 0 and 120 with ratings 4.2, 5 and 4.8 come out as 4.8, then 4.2, then
        // the zero-ETA offer.
        Collections.sort(items, Comparator
                .comparingInt((JSONObject offer) -> {
                    int eta = offer.optInt("eta_to_pickup_s", 0);
                    return eta <= 0 ? Integer.MAX_VALUE : eta;
                })
                .thenComparing((a, b) -> Double.compare(b.optDouble("rating", 0), a.optDouble("rating", 0))));
        notifyDataSetChanged();
    }
    @NonNull @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
        if (api == null) api = new ApiClient(parent.getContext());
        return new Holder(view);
    }
    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        JSONObject o = items.get(position);
        holder.name.setText(o.optString("full_name", "سائق توك توك"));
        String driverId = o.optString("driver_user_id", "");
        // Reset to the placeholder first, so a recycled row never keeps the previous driver's
        // photo while the new one loads.
        holder.avatar.setImageResource(R.drawable.ic_person);
        // The tag records which driver this row currently shows. The callback compares against it
        // because the row may have been rebound to another offer before the photo arrives.
        holder.avatar.setTag(driverId);
        if (!driverId.isEmpty() && api != null) {
            api.getBitmap("/api/v1/drivers/" + driverId + "/profile-photo", new ApiClient.BitmapCallback() {
                @Override public void ok(Bitmap bitmap) {
                    if (driverId.equals(String.valueOf(holder.avatar.getTag()))) {
                        holder.avatar.setPadding(0, 0, 0, 0);
                        holder.avatar.setImageBitmap(bitmap);
                    }
                }
                @Override public void fail() {}
            });
        }
        double rating = o.optDouble("rating", 5);
        int trips = o.optInt("completed_trips", 0);
        int eta = o.optInt("eta_to_pickup_s", 0);
        int distance = o.optInt("distance_to_pickup_m", 0);
        // Seconds are rounded to whole minutes with a floor of one: 150 s gives 3, and 20 s rounds
        // to 0 and is raised to 1. Distances under 1000 m stay in metres; 2400 m shows as 2.4.
        String arrival = eta > 0 ? " · " + Math.max(1, Math.round(eta / 60f)) + " د للوصول" : "";
        String km = distance > 0 ? " · " + (distance < 1000 ? distance + " متر" : String.format(Locale.US, "%.1f كم", distance / 1000.0)) : "";
        holder.meta.setText("★ " + String.format(Locale.US, "%.1f", rating) + " · " + trips + " رحلة" + arrival + km);
        holder.fare.setText(String.format(Locale.US, "%.0f ج", o.optDouble("fare_egp", 0)));
        String message = o.optString("message", "");
        holder.message.setText(message.isEmpty() ? "متاح للرحلة الآن" : message);
        // The listeners are replaced on every bind, so a tap always reports the offer currently in
        // this row.
        holder.accept.setOnClickListener(v -> { if (listener != null) listener.onAccept(o); });
        holder.reject.setOnClickListener(v -> { if (listener != null) listener.onReject(o); });
    }
    @Override public int getItemCount() { return items.size(); }
    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name, meta, fare, message;
        final Button accept, reject;
        /**
         * Looks up each child view once per inflated row, so binding does not search the view
         * tree.
         */
        Holder(View v) { super(v); avatar = v.findViewById(R.id.driverAvatar); name=v.findViewById(R.id.driverName); meta=v.findViewById(R.id.driverMeta); fare=v.findViewById(R.id.offerFare); message=v.findViewById(R.id.offerMessage); accept=v.findViewById(R.id.acceptOfferBtn); reject=v.findViewById(R.id.rejectOfferBtn); }
    }
}
