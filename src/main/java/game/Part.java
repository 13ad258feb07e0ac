package game;

import telvavio.math3d.Vec2;

/**
 * A drawable sprite piece of a tank: the body or the turret. An index of -1 means no sprite; draw
 * and loadPart then do nothing.
 */
public final class Part
{
    public int index;
    int  width;
    int  height;
    int posX;
    int posY;
    int spriteWidth;
    int spriteHeight;
    int angle;
    public final void draw(int tint)
    {
        if(index != -1)
        {
            int iScrX = TankBattle.instance.terrainX(posX);
            int iScrY = TankBattle.instance.terrainY(posY);
            // Converts the stored angle into the sprite's rotation by negating it and adding 90,
            // so an angle of 90 draws unrotated.
            int rotAngle = -angle + 90;
            Vec2 dirOrig = Vec2.obtainAt(iScrX, iScrY);
            Vec2 dirSinCos = Vec2.obtainAt(TankBattle.sinDeg(rotAngle), TankBattle.cosDeg(rotAngle));
              TankBattle.instance.getLayer().drawPart(index, dirSinCos, dirOrig, tint);
            Vec2.recycle(dirSinCos);
            Vec2.recycle(dirOrig);
        }
    }
    public Part(int partIndex)
    {
        loadPart(partIndex);
    }
    private void loadPart(int partIndex)
    {
        index = partIndex;
        if(index != -1)
        {
            // width/height are the sprite size converted to terrain units.
            spriteWidth = TankBattle.instance.getLayer().getPartWidth(index);
            spriteHeight = TankBattle.instance.getLayer().getPartHeight(index);
            width = TankBattle.instance.getTerrain().fromColumn(spriteWidth);
            height = TankBattle.instance.getTerrain().fromRow(spriteHeight);
        }
    }
}
