/*
 * Lists form responses with their 1-based number, submitter email and time, plus a share button.
 * Tapping a row opens a dialog with an ItemResponseAdapter that pairs every question with that
 * response's answer. Its prev and next buttons cycle through all responses and wrap at both ends.
 * The share button sends the same pairs as plain text through ACTION_SEND. Both paths pair
 * questions[i] with answers.get(i) for each question, so each response needs at least as many
 * answers as there are questions. Row positions come from the RecyclerView passed to the
 * constructor.
 */
package selrotor.developer.g_forms.Adapters;

import selrotor.developer.g_forms.Models.ResponseData;
import selrotor.developer.g_forms.R;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ResponseAdapter extends RecyclerView.Adapter<ResponseAdapter.ResponseViewHolder> {

    private ArrayList<ResponseData> responseDatas;
    private Context mContext;
    private View.OnClickListener ocl;
    private View.OnClickListener oclshare;
    /**
     * Question texts in form order; answers are matched to them by index.
     */
    private String[] questions;

    public ResponseAdapter(final Context context, final ArrayList<ResponseData> dataList, final RecyclerView recyclerview, String [] questions) {
        mContext = context;
        responseDatas = dataList;
        this.questions = questions;
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = recyclerview.getChildAdapterPosition(v);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // It is inflated with no parent, because the dialog supplies one through setView.
                View dialogView =layoutInflater.inflate(R.layout.dialog_indiv_response, null);

                final TextView title = dialogView.findViewById(R.id.title);

                RecyclerView list = dialogView.findViewById(R.id.list);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);

                list.setLayoutManager(layoutManager);
                // The dialog's adapter starts at the tapped position and keeps it as pos for prev
                // and next.
                final ItemResponseAdapter adapter = new ItemResponseAdapter(position,getItems(position),context);
                // Titles are 1-based: position 0 is shown through response_number as 1.
                title.setText(context.getResources().getString(R.string.response_number,position+1));
                list.setAdapter(adapter);

                dialogView.findViewById(R.id.prev).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Adding the size before the modulo keeps the index non-negative. With 5
                        // responses at pos 0, (0-1+5)%5 = 4, which wraps to the last response.
                        int newPos = (adapter.getPos()-1+dataList.size())%dataList.size();
                        title.setText(context.getResources().getString(R.string.response_number,newPos+1));
                        adapter.setPos(newPos);
                        adapter.setItems(getItems(newPos));
                    }
                });

                dialogView.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // From the last of 5 responses, (4+1+5)%5 = 0 wraps to the first; the
                        // extra size changes nothing here.
                        int newPos = (adapter.getPos()+1+dataList.size())%dataList.size();
                        title.setText(context.getResources().getString(R.string.response_number,newPos+1));
                        adapter.setPos(newPos);
                        adapter.setItems(getItems(newPos));
                    }
                });

                builder.setView(dialogView);
                builder.create().show();
            }
        };
        oclshare = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share button sits two levels below the item view
                View itemView = (View) v.getParent().getParent();
                // The position is resolved from the item view, so this depends on the share icon
                // staying exactly two parents deep.
                int pos = recyclerview.getChildAdapterPosition(itemView);
                List<String> answers = responseDatas.get(pos).getAnswers();
                StringBuilder builder = new StringBuilder();
                // Each block is the question, a newline, the answer, then a blank line.
                for(int i=0;i<questions.length;i++){
                    builder.append(questions[i]);
                    builder.append('\n');
                    builder.append(answers.get(i));
                    builder.append("\n\n");
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The subject is fixed text, and only EXTRA_TEXT carries the response.
                intent.putExtra(Intent.EXTRA_SUBJECT,"G-Forms App");
                intent.putExtra(Intent.EXTRA_TEXT,builder.toString());
                mContext.startActivity(intent);
            }
        };
    }

    /**
     * Builds one (question, answer) pair per question from the response at position, in question
     * order.
     */
    private ArrayList<Pair<String,String>> getItems(int position){
        List<String> answers = responseDatas.get(position).getAnswers();
        ArrayList<Pair<String,String>> items = new ArrayList<>();
        for(int i=0;i<questions.length;i++){
            items.add(new Pair<>(questions[i],answers.get(i)));
        }
        return items;
    }

    @NonNull
    @Override
    public ResponseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =layoutInflater.inflate(R.layout.individual_response_view, parent,false);

        // Return a new holder instance
        return new ResponseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResponseViewHolder holder, int position) {
        ResponseData data= responseDatas.get(position);
        holder.pos.setText(String.valueOf(position+1));
        holder.time.setText(data.getTime());
        // The same two listener objects serve every row; they find the row at click time, so
        // setting them on each bind is harmless.
        holder.itemView.setOnClickListener(ocl);
        holder.share.setOnClickListener(oclshare);
        // Set on every bind, so a recycled row never keeps an earlier response's email.
        holder.email.setText(data.getEmail());
    }

    @Override
    public int getItemCount() {
        return responseDatas.size();
    }

    class ResponseViewHolder extends RecyclerView.ViewHolder {
        private TextView pos;
        private TextView email;
        private TextView time;
        private ImageView share;

        public ResponseViewHolder(View responseView) {
            super(responseView);
            pos =responseView.findViewById(R.id.pos);
            email = responseView.findViewById(R.id.email);
            time = responseView.findViewById(R.id.time);
            share = responseView.findViewById(R.id.share);
        }
    }
}
