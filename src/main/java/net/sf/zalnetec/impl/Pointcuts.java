package net.sf.zalnetec.impl;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

import net.sf.zalnetec.framework.Pointcut;
import net.sf.zalnetec.util.ClassUtils;

public class Pointcuts {
    private Pointcuts() { }
    
    
    /**
     * Build a pointcut with two regular expression patterns.
     * @param classRegex a regular expression pattern to match class name.
     * @param methodRegex a regular expression pattern to match method name.
     * @return a pointcut with two regular expression patterns.
     */
    public static Pointcut byRegexp(String classRegex, String methodRegex) {
        return new Regexp(classRegex, methodRegex);
    }
    
    /**
     * Build a pointcut with class of interface.
     * @param cls class of interface.
     * @return a pointcut with class of interface.
     */
    public static Pointcut byInterface(Class<?> cls) {
        return new Interface(cls);
    }
    
    /**
     * Build a pointcut with class of interface.
     * @param className class name of interface.
     * @return a pointcut with class of interface.
     */
    public static Pointcut byInterface(String className) {
        return byInterface(ClassUtils.loadClass(className));
    }
    
    /**
     * Build a pointcut with class of annotation.
     * @param cls class of annotation.
     * @return a pointcut with class of annotation.
     */
    public static Pointcut byAnnotation(Class<?> cls) {
        return new Annotation(cls);
    }
    
    /**
     * Build a pointcut with class of annotation.
     * @param className class name of annotation.
     * @return a pointcut with class of annotation.
     */
    public static Pointcut byAnnotation(String className) {
        return byAnnotation(ClassUtils.loadClass(className));
    }
    
    
    /**
     * Build a pointcut with two child pointcuts, which
     * combine them with 'and' logic.
     * @param p1 first child pointcut.
     * @param p2 second child pointcut.
     * @return a pointcut with two child pointcuts.
     */
    public static Pointcut and(Pointcut p1, Pointcut p2) {
        return new And(p1, p2);
    }
    
    /**
     * Build a pointcut with two child pointcuts, which
     * combine them with 'or' logic.
     * @param p1 first child pointcut.
     * @param p2 second child pointcut.
     * @return a pointcut with two child pointcuts.
     */
    public static Pointcut or(Pointcut p1, Pointcut p2) {
        return new Or(p1, p2);
    }
    
    /**
     * Build a pointcut with child pointcut, which combine
     * child pointcut with 'not' logic.
     * @param pointcut child pointcut.
     * @return a pointcut with child pointcut.
     */
    public static Pointcut not(Pointcut pointcut) {
        return new Not(pointcut);
    }
    
    
    public static class Annotation implements Pointcut {
        private Class annotationClass;
        
        public Annotation(Class<?> cls) {
            annotationClass = cls;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass, Method method) {
            // Matches when either the class or the method carries the annotation.
            // Class.getAnnotation also sees @Inherited annotations of superclasses;
            // Method.getAnnotation does not look at overridden methods.
            return targetClass.getAnnotation(annotationClass) != null ||
                method.getAnnotation(annotationClass) != null;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass) {
            return targetClass.getAnnotation(annotationClass) != null;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof Annotation)) {
                return false;
            }
            // Annotation classes are compared by identity, so one annotation loaded by two class
            // loaders gives unequal pointcuts.
            if(annotationClass == ((Annotation)obj).annotationClass) {
                return true;
            }
            
            return false;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return annotationClass.hashCode();
        }
    }
    
    public static class Regexp implements Pointcut {
        private Pattern classPattern;
        private Pattern methodPattern;
        
        public Regexp(String classRegex, String methodRegex) {
            // A null pattern matches every name, so byRegexp(null, "get.*") selects getters in any
            // class.
            if(classRegex == null) {
                classRegex = ".*";
            }
            if(methodRegex == null) {
                methodRegex = ".*";
            }
            
            classPattern = Pattern.compile(classRegex);
            methodPattern = Pattern.compile(methodRegex);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass, Method method) {
            // Only the method name is tested, so all overloads of a name match together.
            return matches(targetClass) && methodPattern.matcher(method.getName()).matches();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass) {
            // matches() requires the whole name to match, and getName() is fully qualified. For
            // example ".*Service" matches "a.b.OrderService" but "Service" does not. Nested
            // classes appear as "Outer$Inner".
            return classPattern.matcher(targetClass.getName()).matches();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof Regexp)) {
                return false;
            }
            
            Regexp other = (Regexp)obj;
            // Equality compares pattern text only, so "a|b" and "b|a" match the same names but are
            // unequal.
            if(classPattern.pattern().equals(other.classPattern.pattern()) && methodPattern.pattern().equals(other.methodPattern.pattern())) {
                return true;
            }
            
            return false;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // Built from both pattern texts, consistent with equals.
            return classPattern.pattern().hashCode() * 31 + methodPattern.pattern().hashCode();
        }
    }
    
    
    public static class Or implements Pointcut {
        private final Pointcut p1;
        private final Pointcut p2;
        
        public Or(Pointcut p1, Pointcut p2) {
            this.p1 = p1;
            this.p2 = p2;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass) {
            // p2 is not evaluated when p1 already matches.
            return p1.matches(targetClass) || p2.matches(targetClass);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass, Method method) {
            return p1.matches(targetClass, method) || p2.matches(targetClass, method);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof Or)) {
                return false;
            }
            
            Or or = (Or)obj;
            // Operand order is ignored, so or(a, b) equals or(b, a).
            if( p1.equals(or.p1) && p2.equals(or.p2) || p1.equals(or.p2) && p2.equals(or.p1) ) {
                return true;
            }
            
            return false;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // order-independent, as equals ignores the order of the operands
            return p1.hashCode() + p2.hashCode();
        }
    }
    
    
    public static class Not implements Pointcut {
        private final Pointcut pointcut;
        
        public Not(Pointcut pointcut) {
            this.pointcut = pointcut;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass) {
            return !pointcut.matches(targetClass);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass, Method method) {
            // For methods, the result is also true for every method of a class the child pointcut
            // rejects as a whole.
            return !pointcut.matches(targetClass, method);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof Not)) {
                return false;
            }
            
            if(pointcut.equals(((Not)obj).pointcut)) {
                return true;
            }else {
                return false;
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return pointcut.hashCode();
        }
    }
    
    
    public static class Interface implements Pointcut {
        private final Class<?> interfaceClass;
        
        public Interface(Class<?> cls) {
            interfaceClass = cls;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass) {
            // True for the interface itself and for any class or interface that implements or
            // extends it.
            return interfaceClass.isAssignableFrom(targetClass);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass, Method method) {
            if(!matches(targetClass)) {
                return false;
            }
            
            // Fast path for methods declared directly on the interface.
            if(method.getDeclaringClass() == interfaceClass) {
                return true;
            }
            
            try {
                // Methods declared elsewhere, such as an implementation's override, still match
                // when the interface has a public method with the same name and parameter types.
                // Return type is not compared.
                interfaceClass.getMethod(method.getName(), method.getParameterTypes());
                return true;
            }catch (NoSuchMethodException e) {
                return false;
            }
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof Interface)) {
                return false;
            }
            
            Interface other = (Interface)obj;
            if(interfaceClass == other.interfaceClass) {
                return true;
            }
            
            return false;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return interfaceClass.hashCode();
        }
    }
    
    
    public static class And implements Pointcut {
        private final Pointcut p1;
        private final Pointcut p2;
        
        public And(Pointcut p1, Pointcut p2) {
            this.p1 = p1;
            this.p2 = p2;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass) {
            // p2 is not evaluated when p1 already fails.
            return p1.matches(targetClass) && p2.matches(targetClass);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean matches(Class<?> targetClass, Method method) {
            return p1.matches(targetClass, method) && p2.matches(targetClass, method);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            if(this == obj) {
                return true;
            }
            if(!(obj instanceof And)) {
                return false;
            }
            
            And and = (And)obj;
            // Operand order is ignored, so and(a, b) equals and(b, a).
            if( p1.equals(and.p1) && p2.equals(and.p2) || p1.equals(and.p2) && p2.equals(and.p1) ) {
                return true;
            }
            
            return false;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // order-independent, as equals ignores the order of the operands
            return p1.hashCode() + p2.hashCode();
        }
    }
}
