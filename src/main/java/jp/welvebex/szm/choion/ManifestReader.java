/*
 * Parses an XML manifest in one SAX pass, collecting each SoundClipBank and program element's
 * attributes and nested property pairs. Banks become ResourceSoundClipRegistry objects keyed by
 * id, with ref resolved against the manifest URL and clips laid out by the named configurer.
 * Programs become Doremi7, Lalala or Doremi1 objects, chosen by the allocate attribute. tryRead
 * wraps the whole flow.
 */
package jp.welvebex.szm.choion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * XMLのマニフェストからサウンドバンクとプログラムを読み込みます。
 *
 */
public class ManifestReader {
	/**
	 * One parser is built once in the static block with external general and parameter entities
	 * turned off; it stays null if creation throws.
	 */
	static SAXParser parser;
	/** 読み取るファイルのURL */
	URL manifURL;
	/** マニュフェストで読んだIDとサウンドバンク */
	Map soundClipBanks;
	/**
	 * Programs built by parseAndCreate, in manifest order; the list is created on the first parse
	 * if none was set.
	 */
	List<ISoundProgram> programs;
	
	static{
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Outside a section, a program or SoundClipBank tag starts a new reader. Inside a section,
	 * every start and end event goes to that reader until its parseDone flag returns routing to
	 * the top level. Elements outside both kinds of section are ignored.
	 */
	class BaseReader extends DefaultHandler2{
		SectionReader delegate;
		List<SoundBankReader> sbSections=new ArrayList<SoundBankReader>();
		List<ProgramElmReader> programs=new ArrayList<ProgramElmReader>();
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if(delegate!=null) {
				delegate.startElement(uri, localName, qName, attributes);
				return;
			}

			//delegate==null
			if("program".equals(qName)) {
				ProgramElmReader pr;
				delegate=pr=new ProgramElmReader();
				programs.add(pr);
			}else if("SoundClipBank".equals(qName)) {
				SoundBankReader sr;
				delegate=sr=new SoundBankReader();
				sbSections.add(sr);
			}
			// The opening tag itself is passed on so the new reader records its attributes.
			if(delegate!=null)
				delegate.startElement(uri, localName, qName, attributes);
		}
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if(delegate!=null) {
				delegate.endElement(uri, localName, qName);
				if(delegate.parseDone) {
					delegate=null;
				}
			}
		}
	}
	
	/**
	 * Collects a section's attributes, plus the key and value of each nested property element,
	 * into props. Once parseDone is set or a parse error is stored, later start tags are ignored.
	 */
	abstract class SectionReader extends DefaultHandler2{
		boolean parseDone;
		Map<String,String> props=new HashMap<String,String>();
		Exception parseError;
		protected void readAttribute(String key, Attributes attributes) {
			props.put(key,attributes.getValue(key));
		}
		public final void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if(parseDone||parseError!=null)
				return;
			doStartElement(uri, localName, qName, attributes);
		}
		protected void doStartElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			// A repeated key keeps the last value; a missing key or value is stored as null.
			if("property".equals(qName)) {
				String key = attributes.getValue("key");
				String value = attributes.getValue("value");
				props.put(key,value);
			}
		}

	}
	
	private class SoundBankReader extends SectionReader{
		protected void doStartElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			
			if("SoundClipBank".equals(qName)){
				readAttribute("id",attributes);//サウンドバンクID
				readAttribute("ref", attributes);//ソースファイル
				readAttribute("configurer", attributes);//クリップの割り当て方式
			}else
				super.doStartElement(uri, localName, qName, attributes);
		}
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if("SoundClipBank".equals(qName)) parseDone=true; 
		}
	}
	
	private class ProgramElmReader extends SectionReader{
		protected void doStartElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			
			if("program".equals(qName)){
				readAttribute("id",attributes);//プログラムID
				readAttribute("allocate", attributes);//プログラムの種類
				readAttribute("soundbank", attributes);//使うサウンドバンクのID
				readAttribute("label", attributes);//ラベル
			}else
				super.doStartElement(uri, localName, qName, attributes);
		}
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if("program".equals(qName)) parseDone=true; 
		}
	}
	
	public ManifestReader(URL manifURL){this(manifURL,null);}
	
	public ManifestReader(URL manifURL, Map<String,Object> bankMap) {
		super();
		this.manifURL = manifURL;
		this.soundClipBanks=bankMap;
	}

	public void parseAndCreate(INotePlayerContext context) throws IOException, SAXException {
		//Load and parse
		BaseReader br = new BaseReader();
		try (InputStream stream = manifURL.openStream()) {
			parser.parse(stream, br);
		}
		
		//Create clipbank map
		if(soundClipBanks==null) soundClipBanks=new HashMap();
		for (SoundBankReader sr : br.sbSections) {
			if(sr.parseError!=null) continue;
			Map<String,String> props = sr.props;
			//WaveRef=ref
			String wavePath = props.get("ref");
			//IDref=id
			String id= props.get("id");
			// A section without both ref and id is skipped. The configurer may be absent, in which
			// case configureResourceSoundClipRegistry adds no clips.
			if(!(wavePath==null||id==null)){
				String configurer = props.get("configurer");

				try {
					// ref is resolved relative to the manifest, so dir/manifest.xml with ref
					// "voice.wav" gives dir/voice.wav. Any exception here leaves this bank out of
					// the map.
					URL wave = manifURL.toURI().resolve(wavePath).toURL();
					ResourceSoundClipRegistry rscr = new ResourceSoundClipRegistry(wave);
					configureResourceSoundClipRegistry(rscr,configurer,props);
					soundClipBanks.put(id,rscr);
				} catch (Exception e) {}
			}
			
		}
		
		//Register programs
		if(programs==null) programs=new ArrayList<ISoundProgram>();
		for(ProgramElmReader pr:br.programs) {
			Map<String,String> props=pr.props;
			ISoundProgram isp=createProgram(context,props);
			programs.add(isp);
		}
	}

	/**
	 * Maps the allocate attribute to "doremi7", "lalala" or "doremi1". An unknown or missing type,
	 * or an exception from a constructor, gives null.
	 */
	private static ISoundProgram createProgram(INotePlayerContext context, Map properties) {
		try {
			String type = (String)properties.get("allocate");
			if(type==null) return null;
			if("doremi7".equals(type))
				return new Doremi7(context,properties);
			if("lalala".equals(type))
				return new Doremi7.Lalala(context,properties);
			if("doremi1".equals(type))
				return new Doremi1(context,properties);
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only "doremi7" and "doremi1" have configurers; any other type, including null, gets no clips
	 * from here.
	 */
	private static void configureResourceSoundClipRegistry(
			ResourceSoundClipRegistry registry, String type, Map property) throws Exception {
		if("doremi7".equals(type)){
			Doremi7.Doremi7Configurer.configure(registry,type,property);
		}else if("doremi1".equals(type)){
			Doremi1.Doremi1Configurer.configure(registry,type,property);
		}
	}

	public List<ISoundProgram> getPrograms() {
		return programs;
	}
	public Map getSoundClipBanks() {
		return soundClipBanks;
	}
	
	
	public static ManifestReader tryRead(File file,
			INotePlayerContext context) {
		try {
			return tryRead(file.toURI().toURL(), context);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * Any exception from opening, parsing or building discards the reader and returns null, so
	 * callers can't tell a missing file from a malformed one.
	 */
	public static ManifestReader tryRead(URL url,
			INotePlayerContext context) {
		ManifestReader reader = new ManifestReader(url);
		try {
			reader.parseAndCreate(context);
			return reader;
		} catch (Exception e) {
			return null;
		}
	}
}
