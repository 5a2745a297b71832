package lorbetor.czzs.Fragment;

/**
 * "成绩查询" section: a plain page, no use for the fab.
 */
public class ScoreFragment extends LifeFragment {
    public ScoreFragment() {
        mText = "成绩查询";
    }
}
