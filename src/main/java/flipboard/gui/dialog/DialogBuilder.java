package flipboard.gui.dialog;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import flipboard.model.TopicInfo;

/** Helpers shared by the app's pickers and dialogs. */
public class DialogBuilder {

    /** Told what the user picked when a topic picker closes. */
    public interface TopicPickerListener {
        void onTopicsPicked(List<TopicInfo> topicList, Set<TopicInfo> userChoices, boolean confirmed, boolean finished);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
