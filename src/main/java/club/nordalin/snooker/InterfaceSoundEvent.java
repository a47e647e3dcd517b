package club.nordalin.snooker;

/** Thread-local override of the sound event name while a runnable executes. */
final class InterfaceSoundEvent {
    private static final ThreadLocal<String> current=new ThreadLocal<>();
    static String resolve(String fallback){String value=current.get();return value!=null?value:fallback;}
    /**
     * The previous value is restored even if the action throws, so nested runs unwind correctly.
     * The thread-local is removed when there was no outer value.
     */
    static void run(String effect,Runnable action){String previous=current.get();current.set(effect);try{if(action!=null)action.run();}finally{if(previous==null)current.remove();else current.set(previous);}}
}
