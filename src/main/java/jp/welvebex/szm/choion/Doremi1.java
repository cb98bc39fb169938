/*
 * Builds a note bank from one audio resource in which consecutive note clips lie at a fixed
 * spacing. The configurer registers clip ranges named "note.N", and createNoteBank later collects
 * them into an AudioNoteBank by note number.
 */
package jp.welvebex.szm.choion;

import java.util.Map;

import jp.welvebex.szm.utils.GetterSupport;

class Doremi1 extends NoteClipSoundProgram {

    public static ResourceSoundClipRegistry.Configurer Doremi1Configurer = new ResourceSoundClipRegistry.Configurer() {
        
        public void configure(ResourceSoundClipRegistry registry, String type, final Map property) throws Exception{
            assert("doremi1".equals(type));
            
            GetterSupport sup = new GetterSupport() {
                protected Object get(String key) {
                    return property.get(key);
                }

            };
            long origin = sup.getLongD("origin",0L);
            int step = sup.getInt("step");
            int clipLength = sup.getInt("clipLength");
            int noteStart = sup.getInt("noteStart");
            int noteEnd = sup.getInt("noteEnd");
            boolean trim = sup.getBooleanD("trim",true);
            long current = origin;
            // Clip N starts at origin + (N - noteStart) * step. For example, origin 0, step 48000
            // and noteStart 60 put note.62 at 96000. trim defaults to true.
            for(int note = noteStart; note <= noteEnd; note++){
                registry.addClip(new StringBuilder("note.").append(note).toString(), current, clipLength, trim);
                
                current += step;
            }
        }
        
    };

    public Doremi1(INotePlayerContext context, Map<String, Object> properties) {
        super(context, properties);
    }

    @Override
    protected IAudioNoteBank createNoteBank(ResourceSoundClipRegistry reg) {
        AudioNoteBank bank = new AudioNoteBank();
        bank.setFormat(reg.getFormat());
        // All 128 note numbers are requested. Whatever getClipData returns for unregistered names
        // is stored, and a null slot later plays as out of range.
        for(int n=0;n < 128;n++)
            bank.setNumberedData(n, reg.getClipData(new StringBuilder("note.").append(n).toString()));
        // The input stream is closed only after every clip has been read.
        reg.closeInStream();
        return bank;
    }

}
