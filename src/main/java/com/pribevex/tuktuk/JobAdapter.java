/*
 * Shows ride jobs, each a JSONObject, as rows in a RecyclerView and reports a tapped job through
 * Listener. The adapter keeps its own list: setItems replaces it and redraws every row, while
 * removeAt and removeById drop a single row with an item-removed notification so the row can
 * animate out. Binding reads every field with opt* defaults, so a missing key shows fallback text
 * instead of throwing. serviceDetailsText is a static helper that builds a summary from
 * service_kind and service_details and never reads the adapter's list.
 */
package com.pribevex.tuktuk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class JobAdapter extends RecyclerView.Adapter<JobAdapter.Holder> {
    public interface Listener { void onSelect(JSONObject job); }
    private final List<JSONObject> items=new ArrayList<>(); private final Listener listener;
    public JobAdapter(Listener l){listener=l;}
    /**
     * A null argument leaves the adapter empty; the jobs are copied into the adapter's own list,
     * so later changes to the caller's list do not change the rows.
     */
    public void setItems(List<JSONObject> jobs){items.clear(); if(jobs!=null)items.addAll(jobs); notifyDataSetChanged();}

    /**
     * Get a job at the given index, or null if the index is out of range.
     */
    public JSONObject getItemAt(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    /**
     * Remove a job at the given index with animation.
     */
    public void removeAt(int position) {
        // Out-of-range positions, such as a stale position from an earlier layout, are ignored
        // instead of throwing.
        if (position < 0 || position >= items.size()) return;
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Remove a job by its ID.
     */
    public void removeById(String id) {
        if (id == null || id.isEmpty()) return;
        for (int i = 0; i < items.size(); i++) {
            // Only the first matching job is removed; a job without an id compares as an empty
            // string and cannot match, because empty ids return early above.
            if (id.equals(items.get(i).optString("id", ""))) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent,int type){
        View v=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job,parent,false); return new Holder(v);
    }
    @Override public void onBindViewHolder(@NonNull Holder h,int i){
        JSONObject job=items.get(i);
        h.service.setText("توك توك");
        double offer=job.optDouble("rider_offer_egp",0);
        h.fare.setText(String.format(Locale.US,"%.0f جنيه",offer));
        String rider=job.optString("rider_name","راكب توك توك"); double rr=job.optDouble("rider_rating",5);
        h.rider.setText(rider+" · ★ "+String.format(Locale.US,"%.1f",rr));
        h.from.setText("A  "+job.optString("pickup_address","—"));
        h.to.setText("B  "+job.optString("dropoff_address","—"));
        // Distances arrive in metres, so 2500 m is shown as 2.5.
        double dkm=job.optDouble("driver_to_pickup_m",0)/1000.0;
        double rkm=job.optDouble("route_distance_m",0)/1000.0;
        // Seconds become whole minutes with a floor of 1: 90 s is 1.5 and rounds to 2, while 20 s
        // rounds to 0 and is raised to 1.
        long min=Math.max(1,Math.round(job.optDouble("route_duration_s",0)/60.0));
        h.distance.setText(String.format(Locale.US,"~%.1f كم",dkm));
        // Fare per km; falls back to the whole fare for very short routes
        double perKm=rkm>0.05?offer/rkm:offer;
        // With an offer of 30 on a 2.5 km route, the per-km figure is 12.0; at 0.05 km or less it
        // equals the offer itself.
        h.details.setText(String.format(Locale.US,"%.1f ج/كم · %.1f كم · %d دقيقة",perKm,rkm,min));
        // The listener is checked for null at tap time, and the tap reports the job captured at
        // the last bind of this holder.
        h.itemView.setOnClickListener(v->{if(listener!=null)listener.onSelect(job);});
    }

    /**
     * Returns a human-readable string describing the service-specific details
     * of a job (luggage, packages, trucks, etc.).
     */
    public static String serviceDetailsText(JSONObject job) {
        // A null job, a missing service_details object or an unknown service_kind all give an
        // empty string.
        if (job == null) return "";
        String kind = job.optString("service_kind", "");
        JSONObject d = job.optJSONObject("service_details");
        if (d == null) return "";

        switch (kind) {
            case "city": {
                int luggage = d.optInt("luggage_count", 0);
                boolean seat = d.optBoolean("child_seat", false);
                // City jobs show nothing without luggage or a child seat; with 2 bags and a seat,
                // both parts appear, joined by a dot separator.
                if (luggage == 0 && !seat) return "";
                return "⚙ " + (luggage > 0 ? luggage + " شنط" : "")
                     + (luggage > 0 && seat ? " · " : "")
                     + (seat ? "كرسي طفل" : "");
            }
            case "intercity": {
                int bags = d.optInt("luggage_count", 0);
                boolean round = d.optBoolean("round_trip", false);
                // Unlike city jobs, intercity jobs always return text, even with 0 bags.
                return bags + " شنط" + (round ? " · ذهاب وعودة" : " · ذهاب فقط");
            }
            case "courier": {
                String pt = d.optString("package_type", "small");
                // Any package type that is not listed gets the same label as the default "small".
                String typeName = "documents".equals(pt) ? "مستندات"
                    : "food".equals(pt) ? "طعام"
                    : "medium".equals(pt) ? "طرد متوسط"
                    : "fragile".equals(pt) ? "قابل للكسر" : "طرد صغير";
                double kg = d.optDouble("weight_kg", 1);
                return typeName + " · " + String.format(Locale.US, "%.1f كجم", kg);
            }
            case "freight": {
                String vt = d.optString("vehicle_type", "pickup");
                String vehName = "van".equals(vt) ? "فان"
                    : "box".equals(vt) ? "صندوق"
                    : "small_truck".equals(vt) ? "نقل صغير"
                    : "large_truck".equals(vt) ? "نقل كبير" : "بيك أب";
                String cargo = d.optString("cargo_type", "حمولة");
                // The weight is read as an int, so a value of 150.7 shows as 150.
                int w = d.optInt("weight_kg", 100);
                return cargo + " · " + vehName + " · " + w + " كجم";
            }
            default:
                return "";
        }
    }

    @Override public int getItemCount(){return items.size();}
    static final class Holder extends RecyclerView.ViewHolder{
        final TextView service,distance,fare,rider,from,to,details;
        /**
         * Each row's views are looked up once, when the holder is created, and reused on every
         * bind.
         */
        Holder(@NonNull View v){super(v); service=v.findViewById(R.id.jobService); distance=v.findViewById(R.id.jobDistance); fare=v.findViewById(R.id.jobFare); rider=v.findViewById(R.id.jobRider); from=v.findViewById(R.id.jobFrom); to=v.findViewById(R.id.jobTo); details=v.findViewById(R.id.jobDetails);}
    }
}
