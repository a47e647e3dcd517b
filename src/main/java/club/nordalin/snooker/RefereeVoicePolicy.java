/*
 * Picks which installed device voice should speak, decides when a name must be romanized for an
 * English-only engine, and tracks voice auditions so only the newest one can be confirmed. choose
 * relies on installed to match an id against a language, and Audition ties each start to a
 * generation number that finish must present.
 */
package club.nordalin.snooker;

import java.util.List;

public final class RefereeVoicePolicy {
    private RefereeVoicePolicy() {}

    public static final class DeviceVoice {
        public final String id;
        public final String language;

        public DeviceVoice(String id, String language) {
            this.id = id;
            this.language = language;
        }
    }

    public static final class Audition {
        /**
         * generation rises on every start or cancel; pending is the signature awaiting playback
         * and completed the last one confirmed.
         */
        private long generation;
        private String pending = "";
        private String completed = "";

        /**
         * Cancels any earlier audition first, so after start("a") then start("b") a late finish
         * for "a" fails; a null signature is stored as empty and can never finish.
         */
        public long start(String signature) {
            cancel();
            pending = signature == null ? "" : signature;
            return generation;
        }

        public void cancel() {
            generation += 1L;
            pending = "";
            completed = "";
        }

        /** 只有当前 generation 的回调才能确认完成；过期回调被忽略。 */
        public boolean finish(long expectedGeneration, String signature) {
            if (expectedGeneration != generation || pending.isEmpty()
                    || !pending.equals(signature)) {
                return false;
            }
            completed = pending;
            pending = "";
            return true;
        }

        /**
         * True only for the signature of the last finished audition; cancel or a new start clears
         * it.
         */
        public boolean accepted(String signature) {
            return !completed.isEmpty() && completed.equals(signature);
        }
    }

    /**
     * Returns the id only when a voice with exactly that id and language is present; null or empty
     * ids give null.
     */
    private static String installed(List<DeviceVoice> voices, String selectedId, String language) {
        if (selectedId == null || selectedId.isEmpty()) return null;
        for (DeviceVoice voice : voices) {
            if (selectedId.equals(voice.id) && language.equals(voice.language)) return selectedId;
        }
        return null;
    }

    /** 指定了语音时只认该语言下已安装的它；否则用英文语音，非英文时优先姓名语音。 */
    public static String choose(List<DeviceVoice> voices, String language, String selectedId,
                                String englishId, String namePackId) {
        // An explicit choice has no fallback: if it is not installed for this language the result
        // is null.
        if (selectedId != null) return installed(voices, selectedId, language);
        String english = installed(voices, englishId, "en");
        // Without an installed English voice nothing is chosen, even for other languages.
        if (english == null) return null;
        if ("en".equals(language)) return english;
        String name = installed(voices, namePackId, language);
        return name != null ? name : english;
    }

    public static boolean romanizeName(String requestedVoiceId, String nameMode,
                                       String language, String engineLanguage) {
        // 未指定姓名语音、自动模式、非英文姓名且引擎只说英文时，姓名需转写为拉丁字母。
        return (requestedVoiceId == null || requestedVoiceId.isEmpty())
                && "auto".equals(nameMode)
                && !"en".equals(language)
                && "en".equals(engineLanguage);
    }
}
