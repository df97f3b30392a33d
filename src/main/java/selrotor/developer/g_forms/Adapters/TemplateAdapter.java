/*
 * Shows each template as a card with its picture and name, and turns a tap on the card into the
 * start of a designer activity. Binding gives each card its own click listener that captures that
 * card's template. On a tap, the template's id decides which designer opens and what extra it
 * carries.
 */
package selrotor.developer.g_forms.Adapters;

import selrotor.developer.g_forms.FormDesign;
import selrotor.developer.g_forms.Models.TemplateForm;
import selrotor.developer.g_forms.R;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Template cards: a tap opens the designer with that template, or the quiz designer for Blank Quiz.
 */
public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateHolder> {

    private Activity activity;
    private ArrayList<TemplateForm> templates;

    public TemplateAdapter(Activity activity, ArrayList<TemplateForm> templates) {
        this.activity = activity;
        this.templates = templates;
    }

    @NonNull
    @Override
    public TemplateHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the view itself.
        return new TemplateHolder(activity.getLayoutInflater().inflate(R.layout.template_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TemplateHolder holder, int position) {
        final TemplateForm template = templates.get(position);
        holder.img.setImageResource(template.getDrawable());
        holder.name.setText(template.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // The check uses the id, not the shown name, so a translated name does not change
                // which designer opens; the quiz designer is started with no extras.
                if (template.getId().equals("Blank Quiz")) {
                    intent = new Intent(activity, selrotor.developer.g_forms.Quiz.FormDesign.class);
                } else {
                    intent = new Intent(activity, FormDesign.class);
                    // "temp-id" carries the id, such as "Contact Information", that the designer
                    // fills itself from.
                    intent.putExtra("temp-id", template.getId());
                }
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    class TemplateHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView name;

        TemplateHolder(View templateView) {
            super(templateView);
            img = templateView.findViewById(R.id.img);
            name = templateView.findViewById(R.id.text);
        }
    }
}
