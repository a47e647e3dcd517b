package club.nordalin.snooker;

/**
 * Runnable forwarding its four held values to MainActivity. The string array is shared, not
 * copied.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda66 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda66(MainActivity mainActivity, boolean z, String[] strArr, int i, String str) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = strArr;
        this.f$3 = i;
        this.f$4 = str;
    }

    @Override
    public final void run() {
        this.f$0._lambda$showPlayerFlags$222$club_nordalin_snooker_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
