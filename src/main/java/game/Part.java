package game;

import telvavio.math3d.Vec2;

/**
 * A drawable sprite piece of a tank: the body or the turret. An index of -1 means no sprite; draw
 * and loadFrame then do nothing.
 */
public final class Part
{
    public int index;
    int  width;
    int  height;
    int posX;
    int posY;
    int sourceX;
    int sourceY;
    int angle;
    public final void draw(int frame)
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
              TankBattle.instance.getLayer().drawPart(index, dirSinCos, dirOrig, frame);
            Vec2.recycle(dirSinCos);
            Vec2.recycle(dirOrig);
        }
    }
    public Part(int iPrtNdx)
    {
        loadFrame(iPrtNdx);
    }
    private void loadFrame(int iFrmNdx)
    {
        index = iFrmNdx;
        if(index != -1)
        {
            // sourceX/sourceY hold the sprite size in sprite pixels; width/height are the same
            // size converted to terrain units.
            sourceX = TankBattle.instance.getLayer().getPartWidth(index);
            sourceY = TankBattle.instance.getLayer().getPartHeight(index);
            width = TankBattle.instance.getTerrain().fromColumn(sourceX);
            height = TankBattle.instance.getTerrain().fromRow(sourceY);
        }
    }
}
