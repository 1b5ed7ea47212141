/*
 * Describes one value of a fixed static type, stored in one of three ways: as a field read
 * reflectively from an owner object, behind a weak reference, or held directly. getValue and
 * setValue pick the storage by checking field first, then wref, then fall back to obj. scope walks
 * from this value to a member. A MethodDescriptor leads to a method call on the value. Any other
 * Scoper leads to a field of that name, returned as a new field-backed descriptor.
 */
package wyvern.debug.lava.descriptor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import wyvern.debug.lava.InputHandler;

public class VarDescriptor extends Descriptor implements Scopeable {
	private final Class<?> c;
	private Object obj;
	private Field field;
	/**
	 * Only one storage mode is active per instance: a non-null field means reflective access on
	 * obj, a non-null wref means weak storage, otherwise obj is the value itself.
	 */
	private WeakReference<?> wref;
	
	public VarDescriptor(InputHandler handler, Object obj, Field field) {
		super(handler);
		this.c = field.getType();
		this.obj = obj;
		this.field = field;
	}
	
	private VarDescriptor(InputHandler handler, Object obj, Class<?> c) {
		super(handler);
		this.c = c;
		// Here field and wref are still null, so setValue takes the direct-value branch and
		// applies its type check and null defaults.
		setValue(obj);
	}
	
	private VarDescriptor(InputHandler handler, WeakReference<?> wref, Class<?> c) {
		super(handler);
		this.c = c;
		this.wref = wref;
	}
	
	public static VarDescriptor createStrongReferenced(InputHandler handler, Object obj, Class<?> c) {
		return new VarDescriptor(handler, obj, c);
	}
	
	public static VarDescriptor createWeakReferenced(InputHandler handler, Object obj, Class<?> c) {
		// A null object yields no descriptor at all, because a weak-referenced descriptor refuses
		// null values.
		return obj == null ? null : new VarDescriptor(handler, new WeakReference<Object>(obj), c);
	}
	
	@Override
	public Descriptor scope(Scoper scope) {
		final VarDescriptor descriptor;
		if (scope instanceof MethodDescriptor) {
			MethodDescriptor md = (MethodDescriptor)scope;
			VarDescriptor[] args = md.args.getArgArray();
			String methodname = md.getScope();
			// The lookup uses the static type c, not the runtime class of the current value.
			Method m = findMethod(this.getType(), methodname, args);
			if (m != null) {
				descriptor = invokeMethod(m, this, md.args);
			}
			else {
				throw new RuntimeException("Method not found " + md);
			}
		} else {
			try {
				// getDeclaredField finds only fields declared directly on c, so an inherited field
				// ends in a wrapped NoSuchFieldException.
				Field f = this.getType().getDeclaredField(scope.getScope());
				f.setAccessible(true);
				// The owner is captured now, so replacing this descriptor's value later does not
				// retarget the new field descriptor.
				descriptor = new VarDescriptor(handler, getValue(), f);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			}
		}
		return descriptor;
	}
	
	@Override
	public String toString() {
		return "Var: " + getType().getSimpleName() + " " + getValue();
	}
	
	public void setValue(Object value) {
		if (field != null) {
			try {	
				field.set(obj, value);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		} else if (wref != null){
			if (value == null) {
				throw new RuntimeException("cant set weak referenced value to null");
			}
			// A new reference is made rather than changing the old one.
			wref = new WeakReference<>(value);
		}
		else {
			// Example: with c as int.class, setValue(null) stores Integer 0; with String it stores
			// null.
			if (value == null) {
				// primitive and wrapper types fall back to their default value
				if (c == byte.class || c == Byte.class) {
					obj = (byte)0;
				} else if (c == short.class || c == Short.class) {
					obj = (short)0;
				} else if (c == int.class || c == Integer.class) {
					obj = 0;
				} else if (c == long.class || c == Long.class) {
					obj = (long)0;
				} else if (c == char.class || c == Character.class) {
					obj = (char)0;
				} else if (c == float.class || c == Float.class) {
					obj = (float)0;
				} else if (c == double.class || c == Double.class) {
					obj = (double)0;
				} else if (c == boolean.class || c == Boolean.class) {
					obj = false;
				} else {
					obj = null;
				}
			}
			// boxed values are accepted for their primitive types
			else if (c.isInstance(value)
	    		|| c == byte.class && Byte.class.isInstance(value)
	    		|| c == short.class && Short.class.isInstance(value)
	    		|| c == int.class && Integer.class.isInstance(value)
	    		|| c == long.class && Long.class.isInstance(value)
	    		|| c == char.class && Character.class.isInstance(value)
	    		|| c == float.class && Float.class.isInstance(value)
	    		|| c == double.class && Double.class.isInstance(value)
	    		|| c == boolean.class && Boolean.class.isInstance(value))
	    	{
				obj = value;
		    }
			else {
				throw new RuntimeException("cant set value: " + value + 
						" with class: " + value.getClass() + " for class: " + c);
			}
		}
	}
	
	public Object getValue() {
		final Object o;
		if(field != null) {
			try {	
				o = field.get(obj);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Once the weakly held object is collected, this returns null.
			o = wref != null ? wref.get() : obj;
		}
		return o;
	}

	public Class<?> getType() {
		return c;
	}
}
