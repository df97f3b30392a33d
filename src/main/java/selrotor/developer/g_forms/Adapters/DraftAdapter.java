/*
 * Lists saved form drafts. Tapping a row opens the draft in an editor, and a long press deletes it
 * after a yes/no dialog. The constructor builds one click listener and one long-click listener
 * that every row shares. Each listener finds its row through the passed RecyclerView's
 * getChildAdapterPosition, so that view must be the one this adapter is attached to. Deleting
 * removes the draft's key from the "DRAFTS" preferences and from the list the caller passed in.
 * Rows reuse individual_response_view with its share icon hidden.
 */
package selrotor.developer.g_forms.Adapters;

import selrotor.developer.g_forms.Models.FormDraft;
import selrotor.developer.g_forms.Quiz.FormDesign;
import selrotor.developer.g_forms.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class DraftAdapter extends RecyclerView.Adapter<DraftAdapter.DraftHolder> {

    private ArrayList<FormDraft> forms;
    private Context context;
    private View.OnLongClickListener olcl;
    private View.OnClickListener ocl;

    public DraftAdapter(ArrayList<FormDraft> forms, final Context context, final RecyclerView recyclerView){
        this.forms = forms;
        this.context = context;
        // Drafts live in private preferences named DRAFTS, keyed by draft id; deletion removes
        // that key.
        final SharedPreferences sPref = context.getSharedPreferences("DRAFTS", Context.MODE_PRIVATE);
        olcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position is read when the long press happens and used later, when the user
                // confirms.
                final int pos = recyclerView.getChildAdapterPosition(v);
                AlertDialog.Builder d = new AlertDialog.Builder(context)
                        .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The preferences key is removed before the list entry, because
                                // after forms.remove(pos), forms.get(pos) would name a different
                                // draft.
                                sPref.edit().remove(forms.get(pos).getId()).apply();
                                forms.remove(pos);
                                // Rows after the removed one shift up a position, so every row is
                                // redrawn.
                                DraftAdapter.this.notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setTitle(context.getResources().getString(R.string.delete_draft))
                        .setMessage(context.getResources().getString(R.string.delete_draft_message));

                d.create().show();
                return true;
            }
        };
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up at click time, so a recycled view still maps to the
                // draft it currently shows.
                int position = recyclerView.getChildAdapterPosition(v);
                // Quiz draft ids are prefixed with 'Q'
                boolean isQuiz = forms.get(position).getId().length() != 0 && forms.get(position).getId().charAt(0) == 'Q';
                // Quiz drafts open the Quiz package's FormDesign and others open the top-level
                // FormDesign. The two classes share a simple name, so one is written fully
                // qualified.
                Intent i = new Intent(context, isQuiz ? FormDesign.class : selrotor.developer.g_forms.FormDesign.class);
                Log.d("DRAFT", isQuiz + " " + (isQuiz? forms.get(position).getId().substring(1) : forms.get(position).getId()));
                // For quizzes the leading Q is stripped: an id "Q42" sends "42", while "17" is
                // sent unchanged.
                i.putExtra("draft-id", isQuiz ? forms.get(position).getId().substring(1) : forms.get(position).getId());
                context.startActivity(i);
            }
        };
    }

    @NonNull
    @Override
    public DraftHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =layoutInflater.inflate(R.layout.individual_response_view, parent,false);
        // Listeners are attached once per created view; they resolve the position at event time,
        // so they stay correct after recycling.
        view.setOnLongClickListener(olcl);
        view.setOnClickListener(ocl);
        // Return a new holder instance
        return new DraftHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DraftHolder holder, int position) {
        FormDraft data= forms.get(position);
        // The first character of the title fills the small leading label.
        holder.abbrv.setText(data.getTitle().substring(0,1));
        holder.title.setText(data.getTitle());
        holder.share.setVisibility(View.GONE);
        // An empty description shows the generic form_description string instead.
        if(data.getDescription().equals("")){
            holder.description.setText(context.getResources().getString(R.string.form_description));
        }
        else {
            holder.description.setText(data.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

    class DraftHolder extends RecyclerView.ViewHolder {

        TextView abbrv;
        TextView title;
        TextView description;
        ImageView share;

        public DraftHolder(View draftView) {
            super(draftView);
            // The ids come from the shared response row layout: pos holds the initial, email the
            // title and time the description.
            abbrv = draftView.findViewById(R.id.pos);
            title = draftView.findViewById(R.id.email);
            description = draftView.findViewById(R.id.time);
            share = draftView.findViewById(R.id.share);
        }
    }
}
