package com.jalvivik.jnbcore;

import org.apache.bcel.Constants;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * This class creates a concrete subclass of an abstract class on the fly.
 * The generated class extends the abstract class and copies its non-private
 * constructors, each of which simply invokes the matching superclass
 * constructor.
 */

class ReifiedAbstractClass implements Constants {

    // cache of all reified classes created to date:
    private static Hashtable reifiedClassCache = new Hashtable();

    /**
     * The method is synchronized, so only one thread at a time can miss the cache and define a
     * class. The cache is keyed by class name.
     */
    protected synchronized static Class getClass(Class c) {
        Class reified = (Class) reifiedClassCache.get(c.getName());
        if (reified == null) {
            reified = createClass(c);
        }
        return reified;
    }




    // returns a reification of the input abstract class
    private static Class createClass(Class c) {

        ReifiedAbstractClass prototype = new ReifiedAbstractClass(c);
        
        // copy the constructors 
        Constructor[] constructors = c.getDeclaredConstructors();
        for (int i = 0; i < constructors.length; i++) {
            // A subclass cannot call a private constructor. Package-private ones are copied and
            // keep package access.
            if (! Modifier.isPrivate(constructors[i].getModifiers())) {
                prototype.addConstructor(constructors[i]);
            }
        }

        // generate and load the class
        try {
            ByteArrayOutputStream baos = prototype.bake();
            byte[] bytes = baos.toByteArray();
            // The class is defined through the shared JavaProxyClassLoader under the "__reified"
            // name.
            Class reifiedClass = JavaProxyClassLoader.instance().generateClass(prototype.className, bytes, 0, bytes.length);
            reifiedClassCache.put(c.getName(), reifiedClass);
            return reifiedClass;
        } catch (java.io.IOException ioe) { 
            // shouldn't happen we're just writting to RAM
            throw new java.lang.NoClassDefFoundError("Unable to reify " + c.getName());
        }
    }

    private ClassGen classGen;

    private ConstantPoolGen constantPool;

    private InstructionFactory factory;

    private String className;

    // the name of the abstract class this was reified from
    private String abstractClassName;

    private ReifiedAbstractClass(Class c) {

        // decide on the access modifiers and proxy class name
        int access =  ACC_SUPER;
        // The generated class is public or protected to match the abstract class, and otherwise
        // gets package access. ACC_SUPER is always set.
        int modifiers = c.getModifiers();

        if (Modifier.isPublic(modifiers)) {
            access |= ACC_PUBLIC;
        } else if (Modifier.isProtected(modifiers)) {
            access |= ACC_PROTECTED;
        } 

        // names: stick the __reified on the end to avoid potential
        // clash with user classes
        abstractClassName = c.getName();
        // For example, "a.Shape" gives "a.Shape__reified".
        className = abstractClassName + "__reified";

        // the generated class extends the abstract class
        classGen = new ClassGen(className,
                                abstractClassName, 
                                "", 
                                access, 
                                new String[0]);
        classGen.setMajor(org.apache.bcel.Const.MAJOR_1_5); classGen.setMinor(org.apache.bcel.Const.MINOR_1_5);
        
        constantPool = classGen.getConstantPool();
        factory = new InstructionFactory(classGen, constantPool);    

    }

    // this method creates the JavaClass without tearing down data structures
    private ByteArrayOutputStream bake() throws java.io.IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // getJavaClass leaves classGen usable, so bake can be called again after more constructors
        // are added.
        classGen.getJavaClass().dump(baos);
        return baos;
    }


    // the constructor simply invokes the superclass constructor:
    private void addConstructor(Constructor c) {
        
        Class[] params = c.getParameterTypes();

        // allocate the constructor parameter arrays
        Type[] methodargs = new Type[params.length];
        
        for(int i = 0; i < params.length; i++) {
            methodargs[i] = Type.getType(params[i]);
        }
        
        // determine the access modifier
        int modifiers = c.getModifiers();
        // 0 means package access, for constructors that are neither public nor protected.
        int newModifier = 0;

        if (Modifier.isPublic(modifiers)) { 
            newModifier = ACC_PUBLIC;
        } else if (Modifier.isProtected(modifiers)) {
            newModifier = ACC_PROTECTED;
        } 
        
        // The result is discarded, so a generated constructor is never marked varargs.
        c.isVarArgs();

        // create the instruction info
        InstructionList instructionList = new InstructionList(); 
        MethodGen method = new MethodGen(newModifier, 
                                         Type.VOID, 
                                         methodargs, 
                                         null, 
                                         Constants.CONSTRUCTOR_NAME, 
                                         className, 
                                         instructionList,
                                         constantPool);

        // Slot 0 holds this, so the arguments start at slot 1.
        int inst_index = 0;

        // first we load this onto the stack:
        instructionList.append(factory.createLoad(Type.OBJECT, 0));
        inst_index = inst_index + 1;
        
        // now we load all of the arguments onto the stack:
        for (int i = 0; i < methodargs.length; i++) {
            instructionList.append(factory.createLoad(methodargs[i], inst_index));
            // long and double take two local slots. For example, (int, long, String) load from
            // slots 1, 2 and 4.
            if (methodargs[i] == Type.LONG || methodargs[i] == Type.DOUBLE) {
                inst_index = inst_index + 2;
            } else {
                inst_index = inst_index + 1;
            }
        }
        
        // invoke the constructor explicitly
        instructionList.append(factory.createInvoke(abstractClassName, 
                                                    Constants.CONSTRUCTOR_NAME, 
                                                    Type.VOID, 
                                                    methodargs, 
                                                    Constants.INVOKESPECIAL));
        
        // return from the method
        instructionList.append(factory.createReturn(Type.VOID));
        // Stack and locals are computed only after the instruction list is complete.
        method.setMaxStack();
        method.setMaxLocals();
        classGen.addMethod(method.getMethod());
        // The list is disposed only after getMethod has captured the instructions.
        instructionList.dispose();
    }


}
