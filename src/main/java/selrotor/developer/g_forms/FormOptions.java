/*
 * Offers two actions for one form: editing it or viewing its responses. The form comes from the
 * extras "title", "id" and "isQuiz". Both buttons forward the same id under "id", and only the
 * edit button reads isQuiz, to pick between the quiz designer and the standard one.
 */
package selrotor.developer.g_forms;

import selrotor.developer.g_forms.Quiz.ResponseActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * What can be done with one form: edit it in its designer, or see its responses.
 */
public class FormOptions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_options);
        setTitle(getIntent().getStringExtra("title"));
        final String id = getIntent().getStringExtra("id");
        // A missing flag reads as false, so the form then opens in the standard designer.
        final boolean isQuiz = getIntent().getBooleanExtra("isQuiz", false);

        findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FormOptions.this,
                        isQuiz ? selrotor.developer.g_forms.Quiz.FormDesign.class : FormDesign.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });
        findViewById(R.id.responses).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Responses open in the quiz package's ResponseActivity whatever the form type.
                Intent intent = new Intent(FormOptions.this, ResponseActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
            }
        });
    }
}
