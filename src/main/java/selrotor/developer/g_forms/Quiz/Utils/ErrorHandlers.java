package selrotor.developer.g_forms.Quiz.Utils;

import com.google.api.services.script.model.Operation;

import java.util.List;
import java.util.Map;

/**
 * Turns a failed Apps Script run into a readable message.
 */
public class ErrorHandlers {

    public static String getScriptError(Operation op) {
        // A null return means the run succeeded. Callers only call this after finding an error.
        if (op.getError() == null) {
            return null;
        }

        // Take the first set of error details; its stack trace elements are Maps as well.
        Map<String, Object> detail = op.getError().getDetails().get(0);
        List<Map<String, Object>> stacktrace = (List<Map<String, Object>>) detail.get("scriptStackTraceElements");

        StringBuilder sb = new StringBuilder("\nScript error message: ");
        sb.append(detail.get("errorMessage"));

        if (stacktrace != null) {
            sb.append("\nScript error stacktrace:");
            for (Map<String, Object> elem : stacktrace) {
                sb.append("\n  ");
                sb.append(elem.get("function"));
                sb.append(":");
                sb.append(elem.get("lineNumber"));
            }
        }
        sb.append("\n");
        return sb.toString();
    }
}
