package lorbetor.czzs.Beam;

public class User {
    public String id;
    public String extUserId;
    public String username;
    public String gender;
    public String sign;
    public String background;
    public String photoid;
    public String photourl;
}
