package selrotor.developer.g_forms.Quiz.Fragments;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The charts of the responses table, whose answer cells are [answer, marks] pairs: each cell is
 * turned into its answer before the charts are built.
 */
public class Summary extends selrotor.developer.g_forms.Fragments.Summary {

    @Override
    public void dataToCharts(Object data, Activity activity) {
        if (data == null) {
            return;
        }
        List<List<Object>> table = (List<List<Object>>) data;
        int questionCount = table.get(1).size() / 3;
        List<List<Object>> answers = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            List<Object> row = new ArrayList<>(table.get(i));
            // Rows 0 and 1 are the link/name and the question triples; the answer rows end with
            // email and time, which are not cells.
            if (i >= 2) {
                for (int j = 0; j < questionCount; j++) {
                    row.set(j, ((List<Object>) row.get(j)).get(0));
                }
            }
            answers.add(row);
        }
        super.dataToCharts(answers, activity);
    }
}
