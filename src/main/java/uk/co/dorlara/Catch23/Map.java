/*
 * Holds the game world as one static array of WorldObject entries, filled from a raw binary
 * resource by Load, which also creates the tanks, shuttles and doors stored ahead of the object
 * sections. The array ends at its first null, and every scan stops there: flattenInRange marks and
 * scores objects within a blast radius, init clears those marks, and isCellFree, findDoor and
 * checkDoorOnAHouse match positions. Coordinates are in world units, with one grid cell equal to
 * 32 units, so cell and world values convert by shifting 5 bits. saveGame and loadGame store only
 * each object's flag byte after the tank, bomb, timer and door state, so Load must have filled the
 * array before loadGame runs. saveState and restoreState instead pass the arrays themselves
 * through an Android Bundle, and four fixed room layouts built at class load are returned by
 * number from whichRoom.
 */
package uk.co.dorlara.Catch23;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state is static, so every caller shares one world.
 */
public class Map {
  /**
   * Number of objects Load has put in _allQuads; while it is zero, Load reads the resource, and
   * otherwise it does nothing.
   */
  private static int _objsInWorld;
  static WorldObject [] quad1;
  static WorldObject [] quad2;
  static WorldObject [] quad3;
  static WorldObject [] quad4;
  static WorldObject [] quad5;
  static WorldObject [] quad6;
  static WorldObject [] quad7;
  static WorldObject [] quad8;
  static WorldObject [] quad9;
  static WorldObject [] quad10;
  static WorldObject [] quad11;
  static WorldObject [] quad12;
  static WorldObject [] quad13;
  static WorldObject [] quad14;

  /**
   * Capacity of _allQuads and the fixed length of the flag block that saveGame writes and loadGame
   * reads.
   */
  final static int MAX_WORLD_LEN = 2010;
  /**
   * Object type codes stored in WorldObject._type; D1 to D4 must stay consecutive (15 to 18)
   * because doors are found by range checks, and flattenInRange affects only codes below M1 (20).
   */
  static final byte EOS=0;
  final static byte ITL=25;
  final static byte TWALL=29;
  final static byte ITR=26;
  final static byte IBL=28;
  final static byte IBR=27;
  final static byte LWALL=32;
  final static byte RWALL=30;
  final static byte BWALL=31;
  final static byte DESK=33;
  final static byte TABLE=38;
  final static byte CUPBD=36;
  final static byte TV=34;
  final static byte CHAIR=37;
  final static byte FILECAB=35;
  final static byte SHELF=46;
  final static byte TRANSM=47;
  final static byte THING=48;
  final static byte BED=39;
  final static byte SPIRE=14;
  final static byte D1=15;
  final static byte D2=16;
  final static byte D3=17;
  final static byte D4=18;
  final static byte BUSSTOP=23;
  final static byte MARSH=24;
  final static byte MINE=40;
  final static byte POLE=41;
  final static byte M1=20;
  final static byte M2=21;
  final static byte M3=22;
  final static byte TREE=19;
  final static byte BOMB=44;
  final static byte TANK=42;
  final static byte TANK1=43;
  final static byte SAFE=45;



  final static byte NARROW=90;
  final static byte NEARROW=91;
  final static byte SEARROW=93;
  final static byte SWARROW=95;
  final static byte WARROW=96;
  final static byte NWARROW=97;
  final static byte EARROW=92;


  final static byte SARROW=94;
  final static byte COMPASS=99;
  final static byte RANGEFINDER=98;


  final static byte B1=1;
  final static byte B2=2;
  final static byte B3=3;
  final static byte B4=4;
  final static byte B5=5;
  final static byte B6=6;
  final static byte B7=7;
  final static byte B8=8;
  final static byte B9=9;
  final static byte B10=10;
  final static byte B11=11;
  final static byte B12=12;
  final static byte B13=13;
  final static byte DEBRIS=(byte)56;

  final static byte PL1=(byte)57;
  final static byte PL2=(byte)58;
  final static byte PL3=(byte)59;
  final static byte PL4=(byte)60;
  final static byte PL5=(byte)61;
  final static byte PL6=(byte)62;
  final static byte PL7=(byte)63;



  /**
   * Flat world array; entries after the last loaded object stay null, and that first null ends
   * every scan.
   */
  static WorldObject [] _allQuads;
  public static WorldObject [] room0;
  public static WorldObject [] room1;
  public static WorldObject [] room2;
  public static WorldObject [] room3;

  static {
    // Rooms reuse the world type codes with positions on the same 32-unit grid, from 32 to 96 on
    // each axis.
    _allQuads=new WorldObject[MAX_WORLD_LEN];

    // Room layouts; each array ends with one empty slot
    room0 = new WorldObject[] { 
    	      new WorldObject (32 ,96 ,ITL,0) , 
    	      new WorldObject (64, 96, TWALL,0),
    	      new WorldObject (96 ,96 ,ITR,0) , 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (96, 64, RWALL,0), 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (32 ,32 ,IBL,0) , 
    	      new WorldObject (64, 32, BWALL,0),
    	      new WorldObject (96 ,32 ,IBR,0) , 
    	      new WorldObject (32 ,32 ,DESK,0)   , 
    	      new WorldObject (32 ,32 ,TV,0) , 
    	      new WorldObject (64 ,32 ,SHELF,0) , 
    	      new WorldObject (96 ,32 ,D1,0) , 
    	      new WorldObject (32 ,64 ,CUPBD,0) , 
    	      new WorldObject (96 ,64 ,TABLE,0) , 
    	      new WorldObject (32 ,96 ,CHAIR,0) , 
    	      new WorldObject (96 ,96 ,CHAIR,0) ,  
    	      null,
    	    };

    room1 = new WorldObject[] { 
    	      new WorldObject (32 ,96 ,ITL,0) , 
    	      new WorldObject (64, 96, TWALL,0),
    	      new WorldObject (96 ,96 ,ITR,0) , 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (96, 64, RWALL,0), 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (32 ,32 ,IBL,0) , 
    	      new WorldObject (64, 32, BWALL,0),
    	      new WorldObject (96 ,32 ,IBR,0) , 
    	      new WorldObject (96 ,64 ,TABLE,0) , 
    	      new WorldObject (32 ,32 ,SHELF,0) , 
    	      new WorldObject (32 ,64 ,TRANSM,0) , 
    	      new WorldObject (96 ,64 ,THING,0) , 
    	      new WorldObject (32 ,96 ,D2,0) , 
    	      new WorldObject (96 ,96 ,CHAIR,0) ,  
    	      null,
    	    };

    room2 = new WorldObject[] { 
    	      new WorldObject (32 ,96 ,ITL,0) , 
    	      new WorldObject (64, 96, TWALL,0),
    	      new WorldObject (96 ,96 ,ITR,0) , 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (96, 64, RWALL,0), 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (32 ,32 ,IBL,0) , 
    	      new WorldObject (64, 32, BWALL,0),
    	      new WorldObject (96 ,32 ,IBR,0) , 
    	      new WorldObject (32 ,32 ,DESK,0)   , 
    	      new WorldObject (64 ,32 ,SHELF,0) , 
    	      new WorldObject (32 ,64 ,D2,0) , 
    	      new WorldObject (96 ,64 ,TABLE,0) , 
    	      new WorldObject (32 ,96 ,FILECAB,0) , 
    	      new WorldObject (64 ,96 ,FILECAB,0) , 
    	      new WorldObject (32 ,96 ,CHAIR,0) , 
    	      new WorldObject (96 ,96 ,TABLE,0) ,  
    	      null,
    	    };

    room3 = new WorldObject[] { 
    	      new WorldObject (32 ,96 ,ITL,0) , 
    	      new WorldObject (64, 96, TWALL,0),
    	      new WorldObject (96 ,96 ,ITR,0) , 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (96, 64, RWALL,0), 
    	      new WorldObject (32, 64, LWALL,0), 
    	      new WorldObject (32 ,32 ,IBL,0) , 
    	      new WorldObject (64, 32, BWALL,0),
    	      new WorldObject (96 ,32 ,IBR,0) , 
    	      new WorldObject (32 ,32 ,SHELF,0) , 
    	      new WorldObject (64 ,32 ,SHELF,0) , 
    	      new WorldObject (96 ,32 ,SHELF,0) , 
    	      new WorldObject (32 ,64 ,D2,0) , 
    	      new WorldObject (32 ,96 ,SAFE,0) , 
    	      new WorldObject (96 ,96 ,CHAIR,0) , 
    	      new WorldObject (96 ,96 ,CHAIR,0) ,  
    	      null,
    	    };
    }
	/**
	 * Four-byte buffer that readIntLE and readIntLEDBG share; each call overwrites it.
	 */
	private static byte[] intScratch=new byte[4];

	
	/**
	 * Reads the resource in this order: a length-prefixed title, then the tank, shuttle, door and
	 * skipped blocks, each with a 4-byte tag and a little-endian count, then 14 quadrant sections
	 * appended one after another into _allQuads.
	 */
	public static void Load(Resources res) {
  
    Log.d(Map.class.getName(),"Free: "+Runtime.getRuntime().freeMemory());
    if( _objsInWorld==0) {
      InputStream in = res.openRawResource(R.raw.c23);
      try {
        byte [] ch=new byte[1];
        byte [] buffer=new byte[32000];
        // The title length is one signed byte, so it is used as-is as the read length.
        in.read(ch,0,1);
        in.read(buffer,0,ch[0]);
        String str = new String(buffer, 0, ch[0]);
        Log.w(Map.class.getName(),"File: ("+ch[0]+") - "+str);
        // These 4 bytes are a section tag and are discarded; readIntLE then reads the count that
        // follows.
        in.read(buffer,0,4);
        int numTanks=readIntLE(in);
        System.out.println("Tanks: "+numTanks+".");
        Tank.Create(numTanks);
        for(int i=0;i<numTanks;i++) {
          // Each tank record is 9 unsigned bytes, passed raw to the Tank constructor.
          int x1=in.read()&0xff;
          int z1=in.read()&0xff;
          byte type=(byte)in.read();
          int x2=in.read()&0xff;
          int z2=in.read()&0xff;
          int x3=in.read()&0xff;
          int z3=in.read()&0xff;
          int a1=in.read()&0xff;
          int a2=in.read()&0xff;
          Tank.Add(i,new Tank(x1,z1,type,x2,z2,x3,z3,a1,a2));
        }
        in.read(buffer,0,4);
        int numShuts=readIntLE(in);
        Log.w(Map.class.getName(),"Shuttles: "+numShuts+".");
        Shuttle.create(numShuts);
        for(int i=0;i<numShuts;i++) {
          // The first two bytes are cell positions, scaled by 32 into world units; the next two
          // are kept raw.
          int x=(in.read()&0xff)<<5;
          int z=(in.read()&0xff)<<5;
          int x2=in.read()&0xff;
          int z2=in.read()&0xff;
          Shuttle.add(i,new Shuttle(x,z,x2,z2));
        }
        
        in.read(buffer,0,4);
        numShuts=readIntLE(in);
        Log.w(Map.class.getName(),"Doors: "+numShuts+".");
        Door.create(numShuts);
        for(int i=0;i<numShuts;i++) {
          int x=(in.read()&0xff)<<5;
          int z=(in.read()&0xff)<<5;
          int x2=in.read()&0xff;
          int z2=in.read()&0xff;
          Door.add(i,new Door(x,z,x2,z2));
        }
        in.read(buffer,0,4);
        numShuts=readIntLE(in);
        Log.w(Map.class.getName(),"Spt size: "+(numShuts)+"! ");
        // This block is skipped without being kept; a count of 10 skips 17 bytes.
        in.read(buffer,0,numShuts*2-3);
        Log.w(Map.class.getName(),"Read Spts done! "); 
        _objsInWorld=0;
        // Each quadrant section has its own tag and a count that includes 4 extra, so a count of
        // 14 gives 10 records of 10 bytes: two little-endian ints scaled by 32, a type byte and a
        // flags byte.
        for(int qd=1;qd<=14;qd++) {
          String qaddr;
          in.read(buffer, 0, 4);
          qaddr=new String(buffer, 0, 4);
          int numElements=readIntLE(in);
          numElements-=4;
          for(int i=0;i<numElements;i++) {
            int x=readIntLE(in)<<5;
            int z=readIntLE(in)<<5;
            byte bld=(byte)in.read();
            byte flags=(byte)in.read();
            // The total across all 14 sections must stay below MAX_WORLD_LEN so that a null slot
            // remains to end the scans.
            _allQuads[_objsInWorld]=new WorldObject(x,z,bld,flags);
            _objsInWorld++;
          }
        }
      } catch (IOException ex) {
        System.out.println("Read map error!!!");
        ex.printStackTrace();
      } finally {
        try {
          in.close();
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
      
      // Checks every loaded door object against the house beneath it; the error log at the first
      // null is also reached when the map is complete.
      final int l = _allQuads.length;
      for (int i = 0; i < l; i++) {
        if( _allQuads[i]==null)
        {
          Log.e("checkDoorOnAHouse","!!!!!!!!********** Error END OF MAP "+i); 
          break;
        }
        final WorldObject wldObj = _allQuads[i];
        if( wldObj._type >= D1 && wldObj._type <= D4)
        {
          checkDoorOnAHouse(wldObj);
        } 
      }
    }
    else
    {
      Log.d(Map.class.getName(),"Already loaded! Free: "+Runtime.getRuntime().freeMemory());
    }
  }
  /**
   * Clears bit 0, the hit mark that flattenInRange sets, along with bits 6 and 7, so flags 0x47
   * become 0x06.
   */
  public static void init() {
    final int l = _allQuads.length;
    for (int i = 0; i < l; i++) {
      if( _allQuads[i]==null) {
        break;
      }
      final WorldObject wldObj = _allQuads[i];
      wldObj._flags&=0x3e;// keep only bits 1-5
    }
  }
  /**
   * Uses truncated Euclidean distance, inclusive of rng: with dx=3 and dz=4 the distance is 5,
   * which is a hit for rng 5. Every object in range scores 1, even one already marked, and the
   * total is added once at the end. The method returns true if any door object in range has a Door
   * whose _type is 1.
   */
  public static boolean flattenInRange(int x1, int z1, int rng) {
    boolean isKillRadio = false;
    int i;
    int l;
    int totalScore = 0;
    l = _allQuads.length;
    for (i = 0; i < l; i++) {
      if (_allQuads[i]== null) { // Cater for MAX LEN
        break;
      }
      final WorldObject wldObj = _allQuads[i];
      final int type = wldObj._type;
      if( type < M1)
          {
        int dx = x1 - wldObj._x;
        int dz = z1 - wldObj._z;
        if ((int) FloatMath.sqrt(dx * dx + dz * dz) <= rng) {
          wldObj._flags |= 0x01;
          totalScore++;
          if (type >= D1 && type <= D4 ) {
            Door door = Door.findDoor( wldObj._x ,wldObj._z);
            if( door!=null && door._type==1) {
              isKillRadio = true;
            }
          }
        }
      }
    }
    if( totalScore > 0 ) {
      C23View.getThread().addScore(totalScore);
    }
    return isKillRadio;
  }

  /**
   * Checks whether a door object sits on a house cell that has a matching Door, and logs the result.
   * @param doorObj the door object to check
   * @return true if a house with a door was found at the door's position
   */
  public static boolean checkDoorOnAHouse(WorldObject doorObj) {
    final int dx = doorObj._x;
    final int dz = doorObj._z;

    final int l = _allQuads.length;
    for (int i = 0; i < l; i++) {
      if (_allQuads[i]== null) { // Cater for MAX LEN
        break;
      }
      final WorldObject wldObj = _allQuads[i];
      // A match needs a non-door object at exactly the same world position, and Door.findDoor must
      // also know that position; the log shows the position in cells.
      if( dx ==  wldObj._x && dz == wldObj._z && (wldObj._type < D1 || wldObj._type > D4 )) {
        Door door = Door.findDoor( wldObj._x ,wldObj._z);
        if (door!=null) {
          Log.i("checkDoorOnAHouse","!!!!!!!!Door OK at: "+(dx >> 5)+","+(dz >> 5)+" type="+doorObj._type);
 
          return true;
        }
      }
    }
    Log.e("checkDoorOnAHouse","!!!!!!!!********** Error at: "+(dx >> 5)+","+(dz >> 5)+" type="+doorObj._type);

    return false;
  }
  
  /**
   * Writes Tank, Bomb, QuadrantTimer and Door state, stopping at the first one that returns false,
   * and then a tag, the object count and all MAX_WORLD_LEN flag bytes, with zeros past the count;
   * loadGame must read back in the same order.
   */
  public static boolean saveGame(DataOutputStream dos) throws IOException {
    long time=System.currentTimeMillis();
    Log.w(Map.class.getName(),"saveGame called.");
    if( Tank.saveGame(dos) && Bomb.saveGame(dos) &&
        QuadrantTimer.saveGame(dos) && Door.saveGame(dos)) {
      dos.writeUTF("MapLen");
      dos.writeInt(_objsInWorld);
      byte [] flags=new byte[MAX_WORLD_LEN];
      for(int i=0;i<_objsInWorld;i++) {
        flags[i]=_allQuads[i]._flags;
      }
      dos.write(flags);
      time=System.currentTimeMillis()-time;
      Log.w(Map.class.getName(),"saveGame Done @ "+time);
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Restores only flag bytes onto objects that already exist, so Load must have filled _allQuads
   * with at least the saved count. A tag that does not match, ignoring case, throws IOException.
   */
  public static boolean loadGame(DataInputStream dis) throws IOException {
    long time=System.currentTimeMillis();
    Log.w(Map.class.getName(),"loadGame called.");
    if( Tank.loadGame(dis) && Bomb.loadGame(dis) &&
        QuadrantTimer.loadGame(dis) && Door.loadGame(dis) )
    {
      String test=dis.readUTF();
      if( ! test.equalsIgnoreCase("MapLen")){
        throw new IOException();
      }
      _objsInWorld=dis.readInt();
      byte [] flags=new byte[MAX_WORLD_LEN];
      dis.read(flags);
      for(int i=0;i<_objsInWorld;i++) {
        _allQuads[i]._flags=flags[i];
      }
      Log.w(Map.class.getName(),"loadGame called @ "+(System.currentTimeMillis()-time));
      return true;
    }
    else {
      return false;
    }
  }
  
  /**
   * Puts the tank, door and world arrays into the Bundle under fixed keys, which restoreState
   * reads back.
   */
  public static Bundle saveState() {
      Log.w(Map.class.getName(),"SIS called"+" @ "+System.currentTimeMillis());
      final Bundle bundle=new Bundle();
      bundle.putParcelableArray("Tanks", Tank.tanks);
      bundle.putParcelableArray("Doors", Door.doors);
      bundle.putParcelableArray("Map", _allQuads);
      Log.w(Map.class.getName(),"SIS Done @ "+System.currentTimeMillis());
      return bundle;
    }

    /**
     * Replaces the static arrays with whatever the Bundle holds under those keys.
     */
    public static void restoreState(Bundle bundle) {
      Log.w(Map.class.getName(),"RIS called @ "+System.currentTimeMillis());
      Tank.tanks=(Tank[])bundle.getParcelableArray("Tanks");
      Door.doors=(Door[])bundle.getParcelableArray("Doors");
      _allQuads=(WorldObject[])bundle.getParcelableArray("Map");
      Log.w(Map.class.getName(),"RIS Done @ "+System.currentTimeMillis());
    }    
  /**
   * Compares cells rather than exact positions: x=70 gives cell 2, which matches any object with x
   * from 64 to 95. The shift rounds negative values down, not toward zero.
   */
  public static boolean isCellFree(int x, int z) {
    boolean free=true;
    x=x >> 5;
    z=z >> 5;
    final int l = _allQuads.length;
    for (int j = 0; j < l; j++) {
      final WorldObject wldObj = _allQuads[j];
      if( wldObj==null) {
        break;
      }
      if( (wldObj._x >> 5) == x && (wldObj._z >> 5) == z )
      {
        free=false;
        break;
      }
    }
    return free; 
  }

  /**
   * Needs an exact world-position match and returns the first object there with a door type, or
   * null.
   */
  public static WorldObject findDoor(int x, int z) {
    final int l = _allQuads.length;
    for (int i = 0; i < l; i++) {
      final WorldObject wldObj = _allQuads[i];
      if( wldObj==null) {
        break;
      }
      if( wldObj._x==x && wldObj._z==z)
      {
        if( wldObj._type >= D1 && wldObj._type <= D4 )
        {
          return wldObj;
        }
      }
    }
    return null; 
  }
  /**
   * Numbers 0 to 3 select a fixed room layout; any other number gives null.
   */
  public static WorldObject []whichRoom(int roomNo) {
    WorldObject [] quad;
    switch (roomNo) {
    case 0:
      quad=room0;
    break;
    case 1:
      quad=room1;
    break;
    case 2:
      quad=room2;
    break;
    case 3:
      quad=room3;
    break;
    default:
      quad=null;
    }
    return quad; 
  }
  /**
   * Converts the hero position to cells, truncating toward zero, and tests the ranges in order,
   * where the first match wins, because some bounds overlap: at hz=106 both the quadrant 4 and
   * quadrant 7 tests could hold. For example, (3300, 5400) gives cells 103 and 168, which is
   * quadrant 2. A position matching no range is logged and reported as quadrant 1.
   */
  protected static QuadInfo whichQuad(float _herox, float _heroz) {
    WorldObject [] quad;
    final QuadInfo qi = new QuadInfo();
    final int hx = (int) (_herox / 32.0f);
    final int hz = (int) (_heroz / 32.0f);
    if (hx < 101 && hz >= 166) {
      quad = quad1;
      qi._quadNo = 1;
    } else if (hx > 100 && hx < 154 && hz >= 166) {
      quad = quad2;
      qi._quadNo = 2;
    } else if (hx >= 154 && hz >= 188) {
      quad = quad3;
      qi._quadNo = 3;
    } else if (hx < 86 && hz >= 106 && hz < 166) {
      quad = quad4;
      qi._quadNo = 4;
    } else if (hx >= 86 && hx < 154 && hz > 106 && hz < 166) {
      quad = quad5;
      qi._quadNo = 5;
    } else if (hx > 153 && hz >= 132 && hz < 188) {
      quad = quad6;
      qi._quadNo = 6;
    } else if (hx < 86 && hz >= 46 && hz < 107) {
      quad = quad7;
      qi._quadNo = 7;
    } else if (hx >= 86 && hx < 154 && hz >= 56 && hz < 107) {
      quad = quad8;
      qi._quadNo = 8;
    } else if (hx >= 154 && hx < 189 && hz >= 56 && hz < 132) {
      quad = quad9;
      qi._quadNo = 9;
    } else if (hx >= 189 && hz >= 99 && hz < 132) {
      quad = quad10;
      qi._quadNo = 10;
    } else if (hx < 108 && hz < 46) {
      quad = quad11;
      qi._quadNo = 11;
    } else if (hx >= 86 && hx < 108 && hz >= 46 && hz < 56) {
      quad = quad12;
      qi._quadNo = 12;
    } else if (hx >= 108 && hx < 189 && hz < 56) {
      quad = quad13;
      qi._quadNo = 13;
    } else if (hx >= 189 && hz < 99) {
      quad = quad13;
      qi._quadNo = 14;
    } else {
      Log.e("Map", "whichQuad() Error: x=" + hx + ",z=" + hz ); 
      quad = quad1;
      qi._quadNo = 1;
    }
    // The result carries only the quadrant number and the whole _allQuads array.
    qi._quadBlds = _allQuads;
    return qi; 
  }
  /**
   * Assembles a little-endian int, with masks removing the sign extension of each byte: bytes
   * 0x10, 0x02, 0x00, 0x00 give 0x0210, or 528.
   */
  public final static int readIntLE(InputStream in) throws IOException {
    in.read(intScratch,0,4);
    return (intScratch[3]<<24)&0xff000000|
         (intScratch[2]<<16)&0x00ff0000|
         (intScratch[1]<< 8)&0x0000ff00|
         (intScratch[0]<< 0)&0x000000ff;
  }
  /**
   * Same result as readIntLE, but first prints the four bytes from most to least significant.
   */
  public final int readIntLEDBG(InputStream in) throws IOException {
    in.read(intScratch,0,4);
    System.out.println("3: "+Integer.toHexString(intScratch[3]&0xff));
    System.out.println("2: "+Integer.toHexString(intScratch[2]&0xff));
    System.out.println("1: "+Integer.toHexString(intScratch[1]&0xff));
    System.out.println("0: "+Integer.toHexString(intScratch[0]&0xff));
    return (intScratch[3]<<24)&0xff000000|
         (intScratch[2]<<16)&0x00ff0000|
         (intScratch[1]<< 8)&0x0000ff00|
         (intScratch[0]<< 0)&0x000000ff;
  }

}
