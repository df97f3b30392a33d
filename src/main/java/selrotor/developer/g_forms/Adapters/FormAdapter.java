/*
 * Shows the user's forms as cards with a name, an "Opened" date and a preview image, falling back
 * to a default drawable. At bind time each card's dummy view stores its adapter position as a tag.
 * The shared click listener reads that tag to open FormOptions with the form's id, title and quiz
 * flag. The shared long-click listener reads it after a confirmation dialog and passes it to
 * MainActivity.deleteForm. setArray replaces the list and redraws all cards.
 */
package selrotor.developer.g_forms.Adapters;

import selrotor.developer.g_forms.FormOptions;
import selrotor.developer.g_forms.MainActivity;
import selrotor.developer.g_forms.Models.FormData;
import selrotor.developer.g_forms.R;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class FormAdapter extends RecyclerView.Adapter<FormAdapter.FormViewHolder> {

    private ArrayList<FormData> forms;
    private Activity activity;
    private View.OnClickListener ocl;
    private View.OnLongClickListener olcl;

    public FormAdapter(final Activity activity, ArrayList<FormData> forms) {
        this.activity = activity;
        this.forms = forms;
        ocl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position from the last bind of this card.
                int position = (int)v.getTag();
                Intent intent = new Intent(activity,FormOptions.class);
                // FormOptions receives three extras: "id", "title" and "isQuiz".
                intent.putExtra("id",forms.get(position).getFormId());
                intent.putExtra("title",forms.get(position).getFormName());
                intent.putExtra("isQuiz", forms.get(position).isQuiz());
                activity.startActivity(intent);
            }
        };
        olcl = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(activity.getResources().getString(R.string.delete_form))
                        .setMessage(activity.getResources().getString(R.string.delete_form_message))
                        .setNegativeButton(activity.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(activity.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tag is read when the user confirms, not when the long press
                                // began.
                                Integer position = (Integer)v.getTag();
                                ( (MainActivity) activity).deleteForm(position);
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
                return true;
            }
        };
    }

    public void setArray(ArrayList<FormData> forms){
        // The new list replaces the old one by reference, and every card is rebound.
        this.forms = forms;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FormViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view =layoutInflater.inflate(R.layout.form_view, parent,false);

        // Return a new holder instance
        return new FormViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FormViewHolder holder, int position) {

        FormData data= forms.get(position);

        holder.title.setText(data.getFormName());
        // The prefix is fixed text and is not taken from string resources.
        holder.date.setText("Opened "+data.getLastEdited());

        // Both branches set the image, so a recycled card never keeps another form's preview.
        if(data.getBmp()!=null){
            holder.preview.setImageBitmap(data.getBmp());
        }
        else{
            holder.preview.setImageResource(R.drawable.dummy);
        }

        // The tag is refreshed on every bind, because a holder shows different positions as it is
        // reused.
        holder.dummy.setTag(position);
        holder.dummy.setOnClickListener(ocl);
        holder.dummy.setOnLongClickListener(olcl);

    }

    @Override
    public int getItemCount() {
        return forms.size();
    }

    class FormViewHolder extends RecyclerView.ViewHolder {

        private ImageView preview;
        private TextView date;
        private TextView title;
        private ImageView dummy;

        FormViewHolder(View formView) {
            super(formView);
            preview =formView.findViewById(R.id.img_form);
            date = formView.findViewById(R.id.text_form_date);
            title =formView.findViewById(R.id.text_form_name);
            dummy = formView.findViewById(R.id.dummy);
        }
    }
}
