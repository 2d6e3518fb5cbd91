import javax.microedition.lcdui.*;

public class EffectPlayer
{
    public static EffectPlayer getInstance() { return null; }
    public Skill obtainSkill() { return null; }
}
