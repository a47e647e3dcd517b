/*
 * Shows a marker's match log: a navigation header, a statistics board for one frame, a title with
 * the number of recorded actions, and a newest-first list of journal events. Before the list is
 * built, one chronological pass over the effective events works out the running break after each
 * pot, keyed by event sequence. Each row's getView then looks up that map to decide whether to
 * draw a break badge. The static describe method turns an event into a " · "-separated label; the
 * rows split off its first segment as a bold headline.
 */
package club.nordalin.snooker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MarkerMatchLogView extends LinearLayout {
    private final MarkerLayout metrics;

    MarkerMatchLogView(Context context, MarkerPadJournal j, MarkerView.Snapshot master, Runnable back) {
        // The default frame is one past the frames both sides have won, and never below 1; for
        // example, a score of 2–1 in frames shows frame 4.
        this(context, j, master, Math.max(1, j.state().frames(0) + j.state().frames(1) + 1), false, back);
    }

    MarkerMatchLogView(Context context, MarkerPadJournal j, MarkerView.Snapshot master, int frame, boolean ownFrameOnly, Runnable back) {
        super(context);
        metrics = new MarkerLayout(context);
        setOrientation(VERTICAL); setBackgroundColor(0xFF0B1110); setPadding(dp(12),dp(4),dp(12),dp(4));
        setTag("marker-match-log");
        addView(MatchStatisticsView.navigationHeader(context, "MARKER MATCH LOG", back, null));
        MarkerWorkspaceBoard board = new MarkerWorkspaceBoard(context);
        board.setStatistics(true);
        board.update(MarkerPadBoard.own(j.state(), master, frame, ownFrameOnly), j.state());
        addView(board, new LinearLayout.LayoutParams(-1, dp(66)));
        TextView title = text("RECORDED ACTIONS · "+j.effectiveEvents().size(),12,0xFFAEBBB2);
        title.setGravity(Gravity.CENTER); title.setBackgroundColor(0xFF070909);
        addView(title,new LinearLayout.LayoutParams(-1,dp(30)));
        SimpleDateFormat format=new SimpleDateFormat("dd.MM.yyyy  HH:mm:ss", Locale.ENGLISH);
        // Running break of consecutive pots by one side; score edits do not interrupt it.
        Map<Long,Integer> breaks=new HashMap<>(); int prevSide=-1,total=0;
        // The loop runs in journal order and must finish before the list is reversed. For example,
        // side 0 pots a red (1) and then a black (7): the map gets 1, then 8. A shot by the other
        // side, a miss, a safety or a foul sets the total back to zero. An EDIT_SCORE leaves
        // prevSide and total as they were. Any other non-shot event also clears prevSide, so the
        // next pot starts a new break. Only POT events get map entries.
        for(MarkerPadJournal.Event event:j.effectiveEvents()) if(event.kind==MarkerPadJournal.Kind.SHOT){ int side=event.number("side"); if(side!=prevSide) total=0; if("POT".equals(event.text("outcome"))){total+=event.number("ball");breaks.put(event.sequence,total);} else total=0; prevSide=side; } else if(event.kind!=MarkerPadJournal.Kind.EDIT_SCORE){prevSide=-1;total=0;}
        // The reversal works on a copy, so the newest entry comes first without touching the
        // journal's own list.
        List<MarkerPadJournal.Event> events=new ArrayList<>(j.effectiveEvents()); Collections.reverse(events);
        // With no events, a weighted placeholder fills the rest of the screen, and the constructor
        // returns before any ListView is created.
        if(events.isEmpty()){TextView empty=text("No manual entries yet",16,0xFFAEBBB2);empty.setGravity(Gravity.CENTER);addView(empty,new LinearLayout.LayoutParams(-1,0,1));return;}
        ListView list=new ListView(context); list.setTag("marker-match-log-entries");
        list.setDivider(new ColorDrawable(0xFF38423E)); list.setDividerHeight(dp(1));
        list.setCacheColorHint(0xFF0B1110);
        // Rows are disabled, so the log can only be read and not tapped. An item's id is its
        // journal sequence number.
        list.setAdapter(new BaseAdapter(){public int getCount(){return events.size();}public Object getItem(int i){return events.get(i);}public long getItemId(int i){return events.get(i).sequence;}public boolean isEnabled(int i){return false;}
            // The recycled view is ignored, so every call builds a whole new row. This keeps
            // badges and optional second lines from leaking between rows of different kinds.
            public View getView(int i, View recycled, ViewGroup parent){MarkerPadJournal.Event event=events.get(i);
                LinearLayout row=new LinearLayout(context); row.setOrientation(VERTICAL);row.setPadding(dp(12),dp(10),dp(12),dp(10));row.setTag("marker-log-entry:"+event.sequence);
                LinearLayout head=new LinearLayout(context);head.setGravity(Gravity.CENTER_VERTICAL);
                head.addView(text("FRAME "+event.frameOrdinal+" · #"+event.sequence,11,0xFFAEBBB2),new LinearLayout.LayoutParams(0,dp(22),1));
                TextView time=text(event.atMs>0?format.format(new Date(event.atMs)):"—",11,0xFFAEBBB2);time.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);head.addView(time,new LinearLayout.LayoutParams(-2,dp(22)));row.addView(head);
                LinearLayout line=new LinearLayout(context);line.setGravity(Gravity.CENTER_VERTICAL);line.setBaselineAligned(false);
                // Foul shots get one colour and frame or match ends another; all other events
                // share a third. That colour is also used to tint the non-ball icon.
                String label=describe(event,master);int color=(event.kind==MarkerPadJournal.Kind.SHOT&&"FOUL".equals(event.text("outcome"))?0xFFC7464A:(event.kind==MarkerPadJournal.Kind.END_FRAME||event.kind==MarkerPadJournal.Kind.END_MATCH?0xFFC6B58C:0xFFEFE7D1));
                // A pot shows the icon of the potted ball by number. Every other kind maps to a
                // named control icon, and any unlisted kind, such as SELECT or a non-pot shot,
                // falls back to "marker".
                ImageView icon=new ImageView(context);icon.setScaleType(ImageView.ScaleType.FIT_CENTER);boolean ballIcon=event.kind==MarkerPadJournal.Kind.SHOT&&"POT".equals(event.text("outcome"));icon.setImageDrawable(ballIcon?ClubStyle.ballIcon(context,event.number("ball"),true):new ControlIcon(event.kind==MarkerPadJournal.Kind.EDIT_SCORE?"edit-score":event.kind==MarkerPadJournal.Kind.RERACK?"rerack":event.kind==MarkerPadJournal.Kind.END_FRAME?"finish":event.kind==MarkerPadJournal.Kind.END_MATCH?"end-match":"marker",color));
                LinearLayout.LayoutParams iconLayout=new LinearLayout.LayoutParams(dp(28),dp(36));iconLayout.rightMargin=dp(12);line.addView(icon,iconLayout);
                LinearLayout content=new LinearLayout(context);content.setOrientation(VERTICAL);content.setGravity(Gravity.CENTER_VERTICAL);content.setPadding(0,dp(6),0,dp(6));
                // The split stops at the first separator. "AT TABLE · name" gives the headline "AT
                // TABLE" and a grey second line with the name, while labels with no separator get
                // no second line. The headline stays on a single line and auto-sizes between 10
                // and 14 sp.
                String[] parts=label.split(" · ",2);TextView main=text(parts[0],14,color);main.setTypeface(ClubStyle.bold(context));main.setGravity(Gravity.CENTER_VERTICAL);main.setSingleLine(true);main.setAutoSizeTextTypeUniformWithConfiguration(metrics.content(10),metrics.content(14),1,TypedValue.COMPLEX_UNIT_SP);content.addView(main,new LinearLayout.LayoutParams(-1,dp(24)));
                if(parts.length>1){TextView supp=text(parts[1],12,0xFFAEBBB2);supp.setGravity(Gravity.CENTER_VERTICAL);supp.setLineSpacing(dp(3),1);LinearLayout.LayoutParams supportLayout=new LinearLayout.LayoutParams(-1,-2);supportLayout.topMargin=dp(3);content.addView(supp,supportLayout);}
                line.addView(content,new LinearLayout.LayoutParams(0,-2,1));
                // A badge appears only for sequences in the breaks map, which means only for pots,
                // and it shows the running total at that pot.
                Integer points=breaks.get(event.sequence); if(points!=null){LinearLayout badge=new LinearLayout(context);badge.setTag("marker-log-break:"+event.sequence);badge.setOrientation(VERTICAL);badge.setGravity(Gravity.CENTER);
                    ClubStyle.OpticalTitle topBreakLabel=new ClubStyle.OpticalTitle(context);topBreakLabel.setText("BREAK");topBreakLabel.setTextSize(metrics.content(10));topBreakLabel.setTypeface(ClubStyle.bold(context));topBreakLabel.setTextColor(0xFFAEBBB2);topBreakLabel.setGravity(Gravity.CENTER);topBreakLabel.setIncludeFontPadding(false);badge.addView(topBreakLabel,new LinearLayout.LayoutParams(-1,dp(14)));
                    ClubStyle.OpticalTitle breakValue=new ClubStyle.OpticalTitle(context);breakValue.setText(points.toString());breakValue.setTextSize(metrics.content(23));breakValue.setTypeface(ClubStyle.bold(context));breakValue.setTextColor(0xFFEFE7D1);breakValue.setGravity(Gravity.CENTER);breakValue.setIncludeFontPadding(false);LinearLayout.LayoutParams breakValueLayout=new LinearLayout.LayoutParams(-1,dp(28));breakValueLayout.topMargin=dp(3);badge.addView(breakValue,breakValueLayout);LinearLayout.LayoutParams badgeLayout=new LinearLayout.LayoutParams(dp(54),dp(49));badgeLayout.leftMargin=dp(12);line.addView(badge,badgeLayout);}
                // The accessibility description carries the full, unsplit label along with the
                // frame and the entry number.
                row.addView(line);row.setContentDescription("Frame "+event.frameOrdinal+", entry "+event.sequence+". "+label);return row;}});
        addView(list,new LinearLayout.LayoutParams(-1,0,1));}

    /**
     * Builds the label from the event's payload. Names come from the snapshot by side index, and
     * the first " · " segment becomes the row's headline.
     */
    static String describe(MarkerPadJournal.Event e, MarkerView.Snapshot snap) {
        switch (e.kind) {
            case SELECT: return "AT TABLE · "+snap.name(e.number("side"));
            case SHOT: {
                // Ball numbers 1 to 7 index the colour names, and slot 0 is empty; ball 5 gives
                // "POTTED BLUE". Any outcome not matched earlier falls through to the foul text
                // with its penalty.
                String outcome=e.text("outcome"); String result="POT".equals(outcome)?"POTTED "+new String[]{"","RED","YELLOW","GREEN","BROWN","BLUE","PINK","BLACK"}[e.number("ball")]:("MISS".equals(outcome)?"MISSED":("SAFETY_GOOD".equals(outcome)?"GOOD SAFETY":("SAFETY_BAD".equals(outcome)?"BAD SAFETY":"FOUL · "+e.number("penalty")+" POINTS")));
                StringBuilder s=new StringBuilder(snap.name(e.number("side"))+" · "+result);
                // For fouls only, the intent and the side that plays next are appended after the
                // penalty.
                if("FOUL".equals(outcome)) s.append(" · ").append(e.text("intent")).append(" · NEXT: ").append(snap.name(e.number("nextSide")));
                // The payload must hold a "flags" list. Each flag is appended with underscores
                // replaced by spaces, so UNDER_PRESSURE shows as "UNDER PRESSURE".
                for(Object f:(java.util.List<?>)e.payload().get("flags")) s.append(" · ").append(f.toString().replace('_',' ')); return s.toString(); }
            case END_FRAME: return "FRAME WINNER · "+snap.name(e.number("winner"));
            case END_MATCH: return "MATCH FINISHED";
            case RERACK: return "RE-RACK · "+snap.name(e.number("starter"))+" TO BREAK OFF";
            // The "points" payload is read as a list whose first two items are shown as the
            // corrected score.
            case EDIT_SCORE: java.util.List<?> p=(java.util.List<?>)e.payload().get("points"); return "SCORE CORRECTED · "+p.get(0)+" – "+p.get(1);
            // Kinds with no case of their own show their enum name with spaces.
            default: return e.kind.name().replace('_',' ');}}

    /**
     * Every label goes through this helper, so the text size scales through the layout metrics and
     * font padding is removed.
     */
    private TextView text(String value,int sp,int color){TextView v=new TextView(getContext());v.setText(value);v.setTextSize(metrics.content(sp));v.setTypeface(ClubStyle.regular(getContext()));v.setTextColor(color);v.setIncludeFontPadding(false);return v;}
    /**
     * Scales by both the layout factor and the screen density; with a factor of 1 and a density of
     * 2, dp(12) gives 24 px.
     */
    private int dp(float value){return Math.round(value*metrics.scale*getResources().getDisplayMetrics().density);}
}
