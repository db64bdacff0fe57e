/*
 * Holds one session's two URLs, fixed at construction, and a mutable time-left string that
 * Decrement_Time counts down by one second per call, as UserAccountService's timer thread does.
 */
package cu.etecsa.enp_oficial.model;

import java.util.Locale;

/**
 * The open session: its logout URL and time-left URL (the portal's form fields are their query),
 * and the time left as HH:MM:SS, whose hours may pass 99.
 */
public class NautaInfoData {
    private final String logout_url;
    private final String remaining_time_url;
    /**
     * volatile, so a countdown written on one thread is seen by reads on another.
     */
    private volatile String remaining_time;

    public NautaInfoData(String logout_url, String remaining_time_url, String remaining_time) {
        this.logout_url = logout_url;
        this.remaining_time_url = remaining_time_url;
        this.remaining_time = remaining_time;
    }

    public String getLogout_url() {
        return logout_url;
    }

    public String getRemaining_time_url() {
        return remaining_time_url;
    }

    public String getRemaining_time() {
        return remaining_time;
    }

    public void setRemaining_time(String remaining_time) {
        this.remaining_time = remaining_time;
    }

    /**
     * Takes one second off the time left; it stops at 00:00:00. A time that can't be read, such
     * as "--:--:--", stays as it is.
     */
    public void Decrement_Time() {
        String[] parts = remaining_time.split(":");
        try {
            // Hours are parsed as a long, so "100:00:00" gives 360000 seconds and then "99:59:59";
            // "00:00:00" stays as it is, because the result is clamped at zero.
            long seconds = Long.parseLong(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60
                    + Integer.parseInt(parts[2]);
            seconds = Math.max(seconds - 1, 0);
            remaining_time = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
        }
    }

    public String GetTimeToString() {
        return remaining_time;
    }
}
