package lorbetor.czzs.Fragment;

/**
 * "好货铺子" section: a plain page, no use for the fab.
 */
public class StoreFragment extends LifeFragment {
    public StoreFragment() {
        mText = "好货铺子";
    }
}
