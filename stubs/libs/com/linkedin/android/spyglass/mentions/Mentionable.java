// Stand-in for Spyglass's Mentionable (com.linkedin.android.spyglass.mentions): an item that can be inserted into text as a mention.
package com.linkedin.android.spyglass.mentions;

import com.linkedin.android.spyglass.suggestions.interfaces.Suggestible;

public interface Mentionable extends Suggestible {

    enum MentionDisplayMode {
        FULL, PARTIAL, NONE
    }

    enum MentionDeleteStyle {
        PARTIAL_NAME_DELETE
    }

    String getTextForDisplayMode(MentionDisplayMode mode);

    MentionDeleteStyle getDeleteStyle();
}
