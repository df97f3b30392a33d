/*
 * Shows a list of ready-made chart Views in a RecyclerView, one chart per row. Each row inflates
 * chart_holder_view, and binding moves the actual chart View for that position into the row's
 * LinearLayout. Because the adapter holds Views and not data, the same View object moves between
 * holders as rows are recycled. setChartViews replaces the list and redraws every row.
 */
package selrotor.developer.g_forms.Adapters;

import selrotor.developer.g_forms.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ChartAdapter extends RecyclerView.Adapter<ChartAdapter.ChartHolder> {
    /**
     * The chart Views themselves, indexed by adapter position; a View can sit in only one holder
     * at a time.
     */
    private ArrayList<View> chartViews;
    private Context context;

    public ChartAdapter(ArrayList<View> chartViews, Context context) {
        this.chartViews = chartViews;
        this.context = context;
    }

    @Override
    public ChartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =layoutInflater.inflate(R.layout.chart_holder_view, parent,false);
        // Return a new holder instance
        return new ChartHolder(view);
    }

    @Override
    public void onBindViewHolder(ChartHolder holder, int position) {
        //remove all previous views
        holder.root.removeAllViews();
        // A View can have only one parent, so a chart still shown in another holder is taken
        // out of it first.
        try{
            View chart = chartViews.get(position);
            if (chart.getParent() != null)
                ((ViewGroup) chart.getParent()).removeView(chart);
            holder.root.addView(chart);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return chartViews.size();
    }

    public void setChartViews(ArrayList<View> chartViews) {
        // The caller's list is stored by reference and replaces the old one.
        this.chartViews = chartViews;
        notifyDataSetChanged();
    }

    class ChartHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;

        public ChartHolder(View chartView) {
            super(chartView);
            // root is the LinearLayout with id root in chart_holder_view, which receives the
            // chart.
            root = chartView.findViewById(R.id.root);
        }
    }
}
