/*
 * Plays game sounds through static state set up once by initSounds. Speech clips and the large
 * explosion each get a fresh MediaPlayer, and only one exists at a time. Every other index is
 * loaded into a SoundPool, and the map turns the game index into the pool's sample ID. _streamIds
 * records the last stream started for each index so it can be stopped later. Footsteps and the
 * siren are rate-limited by timestamps. release tears everything down and clears the context, so
 * initSounds can run again afterwards.
 */
package uk.co.dorlara.Catch23;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class SoundManager
{
		// index reference for each sound type
		public static final int SND_dong      			= 1;
		/**
		 * Indices 2 through 9 form one range that playSound and stopAllSounds test by bounds, so
		 * any new speech entry must stay inside it.
		 */
		public static final int SND_say_warning      	= 2; 
		public static final int SND_say_extra			= 3;
		public static final int SND_say_explosives		= 4;
		public static final int SND_say_battery			= 5;
		public static final int SND_say_departing		= 6;
		public static final int SND_say_arrived			= 7;
		public static final int SND_say_ammo_out		= 8;
		public static final int SND_large_explosion		= 9;
		public static final int SND_gunshot				= 10;
		public static final int SND_footstep			= 11;
		public static final int SND_dropped				= 12;
		public static final int SND_siren				= 13;
		public static final int SND_pickup				= 14;
		
		/**
		 * Highest index; it sizes _streamIds, which is indexed directly so slot 0 is unused, and
		 * it bounds the stopAllSounds loop.
		 */
		private static final int SND_MAX				= 14;
		
		private static Context _context;
		private static SoundPool _soundPool;
		private static HashMap<Integer, Integer> _soundPoolMap;
		// The last stream each pool sound played in, which SoundPool.stop needs
		private static int[] _streamIds = new int[SND_MAX + 1];
		private static MediaPlayer _mp            = null;		
        private static long     _sirenTime 		  = 0;
        private static long     _stepsTime        = 0;

		public static void initSounds(Context theContext) 
		{ 
			// A second call is logged and ignored, and the first context and pool stay in place.
			if (_context != null)
			{
				Log.e(SoundManager.class.getName(),"initSounds called TWICE!");
				return;
			}
			
			_context = theContext;			
			
			// At most 4 pool streams play at once, on the music stream.
			_soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			_soundPoolMap = new HashMap<Integer, Integer>();			

		    addSound(SND_dong			,R.raw.dong);
		    addSound(SND_gunshot		,R.raw.gunshot1);
		    addSound(SND_footstep		,R.raw.footstep1);
		    addSound(SND_dropped		,R.raw.dropped);
		    addSound(SND_siren			,R.raw.siren);
		    addSound(SND_pickup			,R.raw.pickup);

		} 

		
		public static void addSound(int index, int SoundID)
		{
			// load returns the pool's sample ID, and the map stores it under the game index.
			// Loading is asynchronous, so a play issued right after init can return 0 and log a
			// failure.
			_soundPoolMap.put(index, _soundPool.load(_context, SoundID, 1));
		}

		
		public static void playSound(int index) 
		{
			// speech requires mp
			if ((index >= SND_say_warning) && (index <= SND_large_explosion)) 
			{
				// Any earlier speech clip is released, cutting it off, before the new one is
				// created.
				if (_mp != null) 
				{
					_mp.release();
				    _mp = null;
				}

				switch(index) {
				
					case SND_say_warning    : 	_mp = MediaPlayer.create(_context, R.raw.say_warning);
						  					  	break;
					case SND_say_extra      : 	_mp = MediaPlayer.create(_context, R.raw.say_extra);
					  					      	break;
					case SND_say_explosives : 	_mp = MediaPlayer.create(_context, R.raw.say_explosives);
					  					      	break;
					case SND_say_battery    : 	_mp = MediaPlayer.create(_context, R.raw.say_battery);
					  					      	break;
					case SND_say_departing  : 	_mp = MediaPlayer.create(_context, R.raw.say_departing);
					  					      	break;
					case SND_say_arrived    : 	_mp = MediaPlayer.create(_context, R.raw.say_arrived);
					  					      	break;
					case SND_say_ammo_out   : 	_mp = MediaPlayer.create(_context, R.raw.say_ammo_out);
					  					      	break;
					case SND_large_explosion: 	_mp = MediaPlayer.create(_context, R.raw.large_explosion);
					  					      	break;
					default                 : 	Log.e(SoundManager.class.getName(),"playSound() - " + index + " invalid ID!"); return; 
				
				}
				
				_mp.start();
				return;
			}
			
			if (index == SND_footstep)
			{
				// footsteps not oftener than every half a second
		        long newTime=System.currentTimeMillis();
		        // Example: steps at 0 ms and 300 ms give a difference of 300, which is below 500,
		        // so the second is dropped. A step at 600 ms plays and resets the clock.
		        long diffTime=newTime-_stepsTime;
		        if(diffTime<500) return;
		        _stepsTime=newTime;				
			}
			
			// Volume 0.99 on both sides, priority 1, no loop, normal rate. The index must have
			// been loaded, since the map value is unboxed.
			int retVal = _soundPool.play(_soundPoolMap.get(index), 0.99f, 0.99f, 1, 0, 1f);
			_streamIds[index] = retVal;
			
			if (retVal == 0) Log.e(SoundManager.class.getName(),"Play Sfx FAIL!");
		} 
		
		public static void playLoopedSound(int index) 
		{
			// -1 repeats until stopped; only the siren gets a finite count.
			int loops=-1;

			if (index == SND_siren)
			{
				// siren not oftener than every 15 seconds
		        long newTime=System.currentTimeMillis();
		        // Whole seconds, truncated: at 14999 ms this gives 14, so the siren is skipped.
		        // When it does play, loops=3 means the clip plus three repeats.
		        long diffTime=(newTime-_sirenTime)/1000;
		        if(diffTime<15) return;
		        loops=3;
		        _sirenTime=newTime;				
			}
			
			_streamIds[index] = _soundPool.play(_soundPoolMap.get(index), 0.99f, 0.99f, 1, loops, 1f);
		} 
		
		public static void stopSound(int index)
		{
			// Stops only the most recent stream of that index; an earlier overlapping stream of
			// the same sound keeps playing.
			if ((_soundPool != null) && (_soundPoolMap != null)) _soundPool.stop(_streamIds[index]);
		}		

		public static void stopAllSounds()
		{
			
			if (_mp != null) {
				_mp.release();
				_mp = null;
			}
							
			if ((_soundPool != null) && (_soundPoolMap != null))
			{
				for (int index=1;index<=SND_MAX;index++)
				{
					// Speech indices have no map entry and play in no pool stream.
					if ((index >= SND_say_warning) && (index <= SND_large_explosion)) continue;
					_soundPool.stop(_streamIds[index]);
				}
			}

		}		
		
		public static void release()
		{
			if (_mp != null) {
				_mp.release();
				_mp = null;
			}
			// Assumes initSounds has run, because the pool and map are used without a null check.
			_soundPool.release();
			_soundPool = null;
			_soundPoolMap.clear();
			
			// Clearing the context lets a later initSounds call get past its guard.
			_context = null;
		}
}
