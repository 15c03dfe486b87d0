/*
 * Defines a base command that carries an int type code, plus nested subclasses that each set that
 * code in their constructor and hold their payload in public fields that callers read and write
 * directly. TelloController builds several of these, such as SignalCommand, BoolCommand,
 * BytePairCommand and VideoCommand, and hands them back to its caller. clone makes a shallow
 * field-by-field copy through Object.clone.
 */
package com.cyvefen.drone;

import com.cyvefen.geometry.Body;
import com.cyvefen.geometry.Vector3;
import com.cyvefen.geometry.Vector32;
import com.cyvefen.utils.AppLogger;

public class Command implements Cloneable {
	/**
	 * Defaults to 0, so ByteCommand, StateInfo and FourByteState keep type 0 because they have no
	 * constructor that sets it, and getType cannot tell them apart.
	 */
	protected int type = 0;
	public int getType() {
		return type;
	}

	@Override
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			AppLogger.logError(e.toString());
		}
		return obj;
	}

	/**
	 * ByteCommand has no constructor, so both type and value stay 0 until a caller assigns value.
	 */
	public static class ByteCommand extends Command {
		public byte value; 
	}
	
	public static class IntCommand extends Command {
		public int number;

		public IntCommand(int value) {
			super();
			this.type = 21;
			this.number = value;
		}
	}
	
	public static class StateInfo extends Command {
		public short roll;
		public short pitch;
		public int height;
		public int battery;
		public boolean flying;
	}

	public static class FourByteState extends Command {
		public byte byte1;
		public byte byte2;
		public byte byte3;
		public byte byte4;
	}
	
	/**
	 * Both constructors set type 19; the one-argument form leaves data null.
	 */
	public static class IndexedCommand extends Command {
		public int index;
		public Object data;
		
		public IndexedCommand(int value) {
			super();
			this.type = 19;
			this.index = value;
		}

		public IndexedCommand(int value, Object obj) {
			super();
			this.type = 19;
			this.index = value;
			this.data = obj;
		}
	}

    public static class FloatCommand extends Command {
        public float value;

        public FloatCommand(float val) {
            super();
            this.type = 17;
            this.value = val;
        }
    }

    public static class LabelCommand extends Command {
        public String label;

        public LabelCommand(String value) {
            super();
            this.type = 4;
            this.label = value;
        }
    }

    public static class StringCommand extends Command {
	    public String text;

        public StringCommand(String value) {
            super();
            this.type = 18;
            this.text = value;
        }
    }

    /**
     * TelloController emits one of these, true or false, only when channel 4 crosses 500 in either
     * direction.
     */
    public static class BoolCommand extends Command {
		public boolean enabled;
		public BoolCommand(boolean en) {
			super();
			this.type = 9;
			this.enabled = en;
		}
	}	

	/**
	 * TelloController fills this from the WiFi RSSI and a level from 0 to 3 that
	 * WifiManager.calculateSignalLevel computes with 4 levels.
	 */
	public static class SignalCommand extends Command {
		public short rssi;
		public byte level;
		public SignalCommand(short r, byte l) {
			super();
			this.type = 13;
			this.rssi = r;
			this.level = l;
		}
	}	

	/**
	 * TelloController sends one with first 0x08 and second 0x00 when a stop is latched while
	 * channel 8 is at or above 500.
	 */
	public static class BytePairCommand extends Command {
		public byte first;
		public byte second;
		public BytePairCommand(byte first, byte second) {
			super();
			this.type = 16;
			this.first = first;
			this.second = second;
		}
	}	

	public static class TripleByteCommand extends Command {
		public byte first;
		public byte second;
		public byte third;
		public TripleByteCommand(byte first, byte second, byte third) {
			super();
			this.type = 8;
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}	

	public static class ByteIntCommand extends Command {
		public byte code;
		public int  param;
		
		public ByteIntCommand(byte code, int param) {
			super();
			this.type = 12;
			this.code = code;
			this.param = param;
		}
	}

	/**
	 * The video thread in TelloController sends one with codec 4, bitrate 65536 and frame rate 30
	 * when the first non-empty datagram arrives.
	 */
	public static class VideoCommand extends Command {
		public byte codec;
		public int  bitrate;
		public byte frameRate;
		public Object extra;
		
		public VideoCommand(byte c, int b, byte r, Object o) {
			super();
			this.type = 14;
			this.codec = c;
			this.bitrate = b;
			this.frameRate = r;
			this.extra = o;
		}
	}

	public static class ConfigCommand extends Command {
	    public Vector3 attitude;
	    public Vector32 position;
        public Vector32 velocity;
        public Vector32 acceleration;

		/**
		 * Only the type is set; all four vector fields stay null until setValues is called.
		 */
		public ConfigCommand() {
            super();
            this.type = 5;
        }

        /**
         * Stores the passed references directly without copying them, so later changes to those
         * vectors show through this command.
         */
        public void  setValues(Vector3 att, Vector32 pos, Vector32 vel, Vector32 acc ) {
            this.attitude = att;
            this.position = pos;
            this.velocity = vel;
            this.acceleration = acc;
        }
	}

    public static class ScaleCommand extends Command {
        public float    scale;

        public ScaleCommand(float scale) {
            super();
            this.type = 6;
            this.scale = scale;
        }
    }

	public static class SensorCommand extends Command {
	    public Body sensor;

		/**
		 * sensor stays null until setSensor is called.
		 */
		public SensorCommand() {
            super();
            this.type = 7;
        }

        public void  setSensor(Body sensor) {
            this.sensor = sensor;
        }
	}
}
