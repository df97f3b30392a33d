/*
 * Lists the question-and-answer pairs of one form response, with one row holding the question text
 * and the answer text. pos records which response is shown. This class only stores and returns it,
 * and the response dialog uses getPos and setPos to step between responses, then setItems to swap
 * the rows.
 */
package selrotor.developer.g_forms.Adapters;

import selrotor.developer.g_forms.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class ItemResponseAdapter extends RecyclerView.Adapter<ItemResponseAdapter.ItemResponseHolder> {

    private ArrayList<Pair<String,String>> items;
    private Context context;
    /**
     * The index of the response whose items are shown. setPos does not redraw, so callers also
     * call setItems.
     */
    private int pos;

    public ItemResponseAdapter(int pos,ArrayList<Pair<String, String>> items, Context context) {
        this.items = items;
        this.context = context;
        this.pos = pos;
    }

    public void setItems(ArrayList<Pair<String,String>> items){
        this.items = items;
        // Every row is rebound with the new pairs.
        this.notifyDataSetChanged();
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    @NonNull
    @Override
    public ItemResponseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =layoutInflater.inflate(R.layout.indiv_item_response, parent,false);
        return new ItemResponseHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemResponseHolder holder, int position) {
        Pair<String,String> data= items.get(position);
        holder.ques.setText(data.first);
        // String.valueOf turns a null answer into the text "null".
        holder.ans.setText(String.valueOf(data.second));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class ItemResponseHolder extends RecyclerView.ViewHolder {

        TextView ques;
        TextView ans;
        public ItemResponseHolder(View itemResponseView) {
            super(itemResponseView);
            // ques and ans are the two text views of indiv_item_response.
            ques = itemResponseView.findViewById(R.id.ques);
            ans = itemResponseView.findViewById(R.id.ans);
        }
    }
}
