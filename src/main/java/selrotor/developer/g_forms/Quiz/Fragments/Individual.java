package selrotor.developer.g_forms.Quiz.Fragments;

import selrotor.developer.g_forms.Adapters.ResponseAdapter;
import selrotor.developer.g_forms.Models.ResponseData;
import selrotor.developer.g_forms.R;
import selrotor.developer.g_forms.Views.EmptyRecyclerView;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the responses one by one: who answered and when, with each response's answers behind a
 * tap.
 */
public class Individual extends Fragment {

    private EmptyRecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setEmptyView(view.findViewById(R.id.empty_view));
        // Shows the table cached by the last fetch until the new one arrives.
        String id = getActivity().getIntent().getStringExtra("id");
        setDataToList(getActivity().getSharedPreferences("MYPREF", 0).getString(id, null), getActivity());
        return view;
    }

    /**
     * Row 1 of the table holds the question triples [title, type, input]; each later row holds
     * one [answer, marks] cell per question, then the email and the time.
     */
    public void setDataToList(String json, final Activity activity) {
        if (json == null || activity == null || list == null) {
            return;
        }
        List<List<Object>> table = (List<List<Object>>) new Gson().fromJson(json, Object.class);
        String[] questions = new String[table.get(1).size() / 3];
        for (int i = 0; i < questions.length; i++) {
            questions[i] = String.valueOf(table.get(1).get(i * 3));
        }
        final ArrayList<ResponseData> responses = new ArrayList<>();
        for (int i = 2; i < table.size(); i++) {
            List<Object> row = table.get(i);
            List<String> answers = new ArrayList<>();
            for (int j = 0; j < questions.length; j++) {
                answers.add(String.valueOf(((List<Object>) row.get(j)).get(0)));
            }
            responses.add(new ResponseData(String.valueOf(row.get(row.size() - 2)),
                    String.valueOf(row.get(row.size() - 1)), answers));
        }
        list.setAdapter(new ResponseAdapter(activity, responses, list, questions));
    }
}
