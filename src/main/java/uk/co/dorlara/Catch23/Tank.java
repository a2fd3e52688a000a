/*
 * Moves patrolling tanks on a grid of 32-unit cells: each tank shuttles between a from-cell and a
 * to-cell, turning at each end in steps of 4 on a 0–255 angle scale. Create and Add fill the
 * static tanks array, and initTanks must then run before moveTanks. Each moveTanks call first lets
 * turn() react to the hero, then rotates or moves every live tank, killing any tank that enters a
 * live bomb's cell. saveGame and loadGame use one fixed field order.
 */
package uk.co.dorlara.Catch23;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Tank extends WorldObject{
    static Tank tanks[];
    
    int _fromX, _fromZ;
    int _toX, _toZ;
    int _fromAngle, _toAngle;
    // Pairs of (sign x, sign z), one per 32-step angle
    int signumTab[]= {0,1, 1,1, 1,0, 1,-1, 0,-1, -1,-1, -1,0, -1,1};
    float _dx, _dz;
    int _angle; 
    
    /**
     * Shifting a cell index left by 5 gives world units, e.g. cell 3 becomes 96. Facing toAngle on
     * the from-cell makes moveTanks first turn the tank to fromAngle; dx and dz stay zero until
     * then.
     */
    protected static void initTanks() {
    for (int i= 0, l= tanks.length; i<l; i++) {
    	tanks[i]._type= Map.TANK;
    	tanks[i]._angle= tanks[i]._toAngle;
    	tanks[i]._x= tanks[i]._fromX << 5;
        tanks[i]._z= tanks[i]._fromZ << 5;
    	tanks[i]._flags= 0;
    }
}

public static void moveTanks() {	
    for (int i= 0, l= tanks.length; i<l; i++) {
    	Tank t= tanks[i];
    	// A true result from turn() means the tank spent this tick turning toward the hero, so it
    	// neither does its patrol turn nor moves.
    	if (((t._flags & DEADFLAG) == 0) && (!t.turn())) {
	    // A turn ends only on an exact angle match, so fromAngle and toAngle must be reachable in
	    // steps of 4 or the tank keeps spinning.
	    if (((t._x >> 5) == t._fromX) && (t._z >> 5 == t._fromZ) && (t._angle != t._fromAngle)) {
		t._angle= (t._angle+4) & 0xff;
		if (t._angle == t._fromAngle)
		    getTankDxDz(t);
	    } else {
		if (((t._x >> 5) == t._toX) && (t._z >> 5 == t._toZ) && (t._angle != t._toAngle)) {
		    t._angle= (t._angle+4) & 0xff;
		    if (t._angle == t._toAngle)
			getTankDxDz(t);
		} else {
		    t._x += t._dx; t._z+= t._dz;
		    hitBomb(t);		    
	    	}
	   }
    	}
   }
}

private static void hitBomb(Tank t) {
    for(int i= 0, l= Bomb.bombs.length; (i<l) ; i++) {
	Bomb b= Bomb.bombs[i];
	// The match is by cell, not by exact position: x values 100 and 127 both fall in cell 3.
	if (((b._flags & DEADFLAG) == 0) && (t._x >> 5) == (b._x >> 5) && (t._z >> 5) == (b._z >> 5)) {
	    b.explode();
	    t._flags|= DEADFLAG;
	    t._type= Map.DEBRIS;
	    C23View.getThread().addScore(50);
	    }
    	}
}
    
    public static void Create(int tankNum) {
        tanks= new Tank[tankNum];
    }
    
    public static void Add(int tankNo, Tank li) {
        tanks[tankNo]= li;
    }
    
    public static void getTankDxDz(Tank t) {
		C23Thread.Point pt= C23Thread.getAnyDXDZ(t._angle);
		t._dx= pt._x; t._dz= pt._z; 
    }
    
    public Tank(int x, int z, byte type, int fromX, int fromZ, int toX, int toZ, int fromAngle, int toAngle) {
        super(x, z, type, 0);    
        _fromX= fromX; _fromZ= fromZ;
        _toX= toX; _toZ= toZ;
        _fromAngle= fromAngle; _toAngle= toAngle;
        _dx= 0; _dz= 0; 
        _angle= 0; 
    }
    
    public boolean turn() {
	boolean res= true;
	C23Thread thread= C23View.getThread();
   
	if ((_flags & SEENFLAG) != 0) {
	    	_type= Map.TANK;
	    // The check against the hero's heading runs before the 4-step rotation, and only the eight
	    // headings 32 apart can match.
	    if (thread.checkRange(_x, _z, 128)) {		
		    thread.patrolRed();
		    _flags|= ATAKFLAG;
		    int signx= (int)Math.signum(thread._heroX - _x);
		    int signz= (int)Math.signum(thread._heroZ - _z);
		    int angle= signumsToAngle(signx, signz);
		    if (_angle == angle) {
			thread.tankDeath();
			_type= Map.TANK1;
		    }
		    _angle= (_angle+4) % 256;
		    return true;
	    } else {
		thread.patrolWhite();
		}
	}
	
	// After an attack the tank keeps rotating until it faces a patrol angle, then reloads its
	// velocity, keeps only the low seven flag bits and returns false so moveTanks resumes patrol.
	if ((_flags & ATAKFLAG) != 0) {
	    _angle= (_angle+4) % 256;
	    if ((_angle== _fromAngle) || (_angle == _toAngle)) {
		getTankDxDz(this);
		_flags&= 0x7f;
		res= false;
	    }
    	} else
	    res= false;
	
	return res;
}
    	
    /**
     * The pair index times 32 gives the angle: (1,-1) is the fourth pair, so it maps to 96. (0,0)
     * matches no pair and returns 0.
     */
    int signumsToAngle(int signx, int signz) {
	for(int a=0, i=0; i<signumTab.length; a+=32, i+=2) {
	    if ((signx == signumTab[i]) && (signz== signumTab[i+1]))
	    	return a;
	}
	return 0;
    }

    public static boolean saveGame(DataOutputStream dos) throws IOException {
		dos.writeUTF("TankLen");
		dos.writeInt(tanks.length);
		for (int t = 0; t < tanks.length; t++) {
			Tank b = tanks[t];
			dos.writeInt(b._x);
			dos.writeInt(b._z);
			dos.writeFloat(b._dx);
			dos.writeFloat(b._dz);
			dos.writeByte(b._type);
			dos.writeByte(b._flags);		
			
			dos.writeInt(b._fromX);dos.writeInt(b._fromZ);
			dos.writeInt(b._toX);dos.writeInt(b._toZ);		
			dos.writeInt(b._angle);
			dos.writeInt(b._fromAngle);
			dos.writeInt(b._toAngle);
		}
		Log.w(Tank.class.getName(), "Saved Tanks!."+Thread.currentThread().getId());
		return true;
	}


	/**
	 * Reads the fields in saveGame's order, and a wrong tag throws IOException. The constructor
	 * zeroes dx, dz and angle, so the saved values are set after it.
	 */
	public static boolean loadGame(DataInputStream dis) throws IOException {
		String out = dis.readUTF();
		if (!out.equalsIgnoreCase( "TankLen")) {
			throw new IOException();
		}
		int length = dis.readInt();	
		System.out.println("Tanks: " + length + ".");
		Create(length);
		for (int i = 0; i < length; i++) {
			int x = dis.readInt();
			int z = dis.readInt();
			float dx = dis.readFloat();
			float dz = dis.readFloat();
			byte type = dis.readByte();
			byte flags= dis.readByte();
			
			int fromX = dis.readInt();int fromZ = dis.readInt();
			int toX = dis.readInt();int toZ = dis.readInt();		
			int angle = dis.readInt();
			int fromAngle = dis.readInt();
			int toAngle = dis.readInt();

			Tank b = new Tank(x, z, type, fromX, fromZ, toX, toZ, fromAngle, toAngle);
			b._dx = dx;
			b._dz = dz;
			b._angle = angle;			
			b._flags = flags;
			
			Add(i, b);
		}
		Log.w(Tank.class.getName(), "Loaded Tanks!."+Thread.currentThread().getId());
		return true;
	}    
}
