/*
 * Parses the SplitPDF command line with Apache Commons CLI and turns it into checked settings for
 * a split run. The constructor registers every option and parses the arguments. It then calls one
 * setter per option in a fixed order. Each setter reads the parsed CommandLine and either fills in
 * a default or validates the value; a bad value prints the help text and ends the program through
 * System.exit with status 1. Help and Version exit with status 0 before the required iFile is
 * checked. setOFolder needs setIFile and setODateTime to have run first. The rest of the program
 * reads the results through the public getters.
 */
package com.calronex.pdfsplit;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CmdParserPDFsplit {

    private Options options = new Options();
    private CommandLine cmdline;

    /**
     * Both branches of setBLevel assign this field, so the initial value here is always replaced.
     */
    private String bLevel = "-1";
    /**
     * Numeric settings are kept as text and parsed by their getters.
     */
    private String compressLevel = "0";
    private String iFile = null;
	/**
	 * Name and folder of the input are set only when iFile is a single file; for a directory they
	 * stay null.
	 */
	private String iFileName = null;
    /**
     * One path when iFile is a file; otherwise the list returned by PdfWalker.search for the
     * directory.
     */
    private List iFiles = null;
	private String iFilePath = null;
    private String oFolder = null;
    /**
     * Printed by -Version and included in the -DumpArgs text.
     */
    public String version = "V1.4.0 Freeware Copyright: Alex Sample (a donation to my PayPal-account: alex.sample@mail.example is welcome)";
    /**
     * Holds the current time already formatted with the user's pattern, not the pattern itself.
     */
    private String oDateTime = null;
    private SimpleDateFormat dateTimeFormat = null;
    private String beforeCmd = null;
    private String afterCmd = null;
    private boolean cleanOutputFolder = false;
    private boolean dump = false;
    private boolean renamePDF = false;
    private boolean fixVersion = false;
	private boolean uniqueSplitFilename = false;
	private String pdfFiles[] = null;
    private String cFileAfter = null;
    private String cFileBefore = null;
	private String wildcardMatch = null;
    
    /* Adding new options:
     * name: parameter name like iFile that is read from the command-line
     * boolean: indicates whether the option takes an argument
     * "text": used in the help-section.
     */
    public CmdParserPDFsplit(String[] args){
        this.options.addOption(new Option("Version", false, "display current version,license argreement and e-mail PayPal account"));
        this.options.addOption(new Option("Help", false, "print this message"));
        this.options.addOption(new Option("Dump", false, "dump bookmark contents to console without splitting"));
        this.options.addOption(new Option("FixVersion", false, "upgrade to Acrobat version 1.4"));
        this.options.addOption(new Option("DumpArgs", false, "dump command-line arguments to the console"));
        this.options.addOption(new Option("CleanOutputFolder", false, "clean output folder before writing PDF-files"));
		this.options.addOption(new Option("UniqueSplitFilename", false, "create a unique filename instead of the bookmark-title"));
        this.options.addOption(new Option("iFile", true, "name of PDF-file to split (<arg> syntax: drive:\\path\\filename) Tip: use drive:\\path to split all pdf's in the folder"));
        this.options.addOption(new Option("oFolder", true, "output-folder (<arg> syntax: path)"));        
        this.options.addOption(new Option("oDateTime", true, "extends the oFolder-argument with datetime format (<arg> syntax: yyMMddHHmmss)"));
        this.options.addOption(new Option("bLevel", true, "bookmark level to split (<arg> number, no option=highest level or -1 to split all levels)"));
        this.options.addOption(new Option("compressLevel", true, "level to compress (<arg> number between 0-9,no option=no compressing)"));
        this.options.addOption(new Option("RenamePDF",false, "renaming the filename by adding the extension .org"));
        this.options.addOption(new Option("beforeCmd", true, "command-file to execute before split-proces (<arg> syntax: drive:\\path\\filename)"));
        this.options.addOption(new Option("afterCmd", true, "command-file to execute after split-proces (<arg> syntax: drive:\\path\\filename)"));
        this.options.addOption(new Option("cFileAfter", true, "after pdf-file to concatenate with (<arg> syntax: drive:\\path\\filename)"));
        this.options.addOption(new Option("cFileBefore", true, "before pdf-file to concatenate with (<arg> syntax: path\\filename)"));
		this.options.addOption(new Option("wildcardMatch", true, "Checks the bookmark to see if it matches the specified wildcard (<arg> syntax: use the characters '?' and '*' to represent a single or multiple wildcard characters. "));
        // Every setter below reads cmdline, so parsing has to come first.
        parseCMDline(args);
        /* All parameters are fetched now or set automatic or to default.
         * 
         */
        checkHelp();
        checkVersion();
        checkDump();
        setRenamePDF();
        setBLevel();
        setCompressLevel();
        // Must run before setOFolder, which builds its default from the input path.
        setIFile();
        setCFileAfter();
        setCFileBefore();
        // Must run before setOFolder, which appends the formatted time.
        setODateTime();
        setOFolder();
        setBeforeCmd();
        setAfterCmd();
        setCleanOutputFolder();
		setUniqueSplitFilename();
		setWildcardMatch();
		setFixVersion();
		// Runs last, so the dump shows the final values, defaults included.
		checkDumpArgs();
    }

	private void setWildcardMatch() {
		if (!cmdline.hasOption("wildcardMatch")) {
			// When the option is absent, the pattern falls back to "*".
			wildcardMatch = "*";
		} else {
			wildcardMatch = cmdline.getOptionValue("wildcardMatch");
		}
	}	
    
	public String getWildcardMatch() {
		return wildcardMatch;
	}

	private void setPDFfiles(String PDFs) {
		File dir = new File("c:/data/user/pdfsplit/");
		pdfFiles = dir.list();
	}
	private String[] getPDFfiles() {
		return this.pdfFiles;
	}
    private void checkHelp(){
        if (cmdline.hasOption("Help")){
            generateHelp();
            // Exits with status 0 after printing help.
            System.exit(0);
        }
    }
    private void checkDumpArgs(){
        if (cmdline.hasOption("DumpArgs")){
            System.out.println(this);
            System.exit(0);
        }
    }

    private void checkVersion(){
        if (cmdline.hasOption("Version")){
            System.out.println("SplitPDF "+version);

			// Changes history
            System.out.println("SplitPDF V1.4.0 new features: new cmd-line -FixVersion to fix bookmarks in PDF Version 1.3 and -UniqueSplitFilename");
            System.out.println("SplitPDF V1.3.1 BUG FIX: setting highest bookmarklevel-failure");
            System.out.println("SplitPDF V1.3.0 new feature: Creates PDF only if the bookmark matches the specified wildcard");
            System.out.println("SplitPDF V1.2.1 BUG FIX: PDF extension check-failure");
            System.out.println("SplitPDF V1.2.0 new feature: new cmd-line -compressLevel");
            System.out.println("SplitPDF V1.1.0 new feature: split all pdf-files in iFile-folder");
            System.exit(0);
        }
    }

    /**
     * Only sets the flag and prints a notice; unlike Help and Version, the program goes on.
     */
    private void checkDump(){
        if (cmdline.hasOption("Dump")){
            System.out.println("SplitPDF dump of bookmarks, please be patient...");
            dump = true;
        }
    }
    public boolean getDump(){
        return this.dump;
    }

    private String getDateTimeFormat(){
        return this.oDateTime;
    }

    public int getBLevelInt(){
        // setBLevel has already checked that the string parses, so this parse succeeds.
        return Integer.parseInt(this.bLevel);
    }
    private String getBLevel(){
        return this.bLevel;
    }
    /**
     * When absent, the level becomes the string "999". Otherwise the value must parse as an
     * integer: "2" is kept, and "two" prints help and exits with status 1. Negative numbers such
     * as -1 are accepted.
     */
    private void setBLevel(){
        if (!cmdline.hasOption("bLevel")){
            this.bLevel = "999";
        } else {
            try{
                Integer.parseInt(cmdline.getOptionValue("bLevel"));
            } catch(NumberFormatException e){
                System.out.println("bLevel is not an integer");
                generateHelp();
                System.exit(1);
            }
            this.bLevel=cmdline.getOptionValue("bLevel") ;
        }
    }
    /**
     * Only whether the value parses as an integer is checked here; the string is stored as given.
     */
    private void setCompressLevel(){
        if (!cmdline.hasOption("compressLevel")){
            this.compressLevel = "0";
        } else {
            try{
                Integer.parseInt(cmdline.getOptionValue("compressLevel"));
            } catch(NumberFormatException e){
                System.out.println("compressLevel is not an integer");
                generateHelp();
                System.exit(1);
            }
            this.compressLevel=cmdline.getOptionValue("compressLevel") ;
        }
    }
    private String getCompressLevel(){
        return compressLevel;
    }

    public int getCompressLevelInt(){
        return Integer.parseInt(this.compressLevel);
    }

    /**
     * The flag setters below only switch a flag on when its option is present, and otherwise leave
     * the field's default of false.
     */
    private void setRenamePDF(){
        if (cmdline.hasOption("RenamePDF")) this.renamePDF=true;
    }
    
    public boolean getRenamePDF(){
        return this.renamePDF;
    }

    private void setFixVersion(){
        if (cmdline.hasOption("FixVersion")) this.fixVersion=true;
    }
    
    public boolean getFixVersion(){
        return this.fixVersion;
    }

    private void setCleanOutputFolder(){
        if (cmdline.hasOption("CleanOutputFolder")) this.cleanOutputFolder=true;
    }
    public boolean getCleanOutputFolder(){
        return this.cleanOutputFolder;
    }
    private void setUniqueSplitFilename(){
		if (cmdline.hasOption("UniqueSplitFilename")) this.uniqueSplitFilename = true;
    }
    public boolean getUniqueSplitFilename(){
        return this.uniqueSplitFilename;
    }
    public String getIFile(){
        return this.iFile;
    }
    /**
     * A missing option or a path that does not exist ends the program with status 1. An existing
     * path is treated as either a file or a directory by the two checks below.
     */
    private void setIFile(){
        if (!cmdline.hasOption("iFile")) {
            System.out.println("Parameter iFile is missing");
            generateHelp();
            System.exit(1);
        }
		iFile = cmdline.getOptionValue("iFile");
		if (!new File(iFile).exists()) {
			System.out.println("iFile [" + iFile + "] not found");
			generateHelp();
			System.exit(1);
		}
        
        if (new File(iFile).isFile()){
            // Exits if the file does not end in .pdf.
            setiFileName(iFile);
            setiFilePath(iFile);
            List<String> iFiles = new ArrayList<String>();
            iFiles.add(iFile);
            this.iFiles = iFiles;
        }
        // A failed directory walk ends the program with status 1.
        if ((new File(iFile).isDirectory()))   {
            PdfWalker walker = new PdfWalker();
            List myList = null;
            try{
                myList = walker.search(new File(iFile));
            } catch (IOException e) {
                System.out.println("Parameter iFile is not a valid directory");
                generateHelp();
                System.exit(1);
            }
            this.iFiles=myList;
        }        
    }

    /**
     * The concatenation files and the before and after command files follow one pattern: if given,
     * the path must exist or the program exits with status 1, and if absent the field is null.
     */
    private void setCFileAfter(){
        if (cmdline.hasOption("cFileAfter")) {
            cFileAfter = cmdline.getOptionValue("cFileAfter");
            if (!new File(cFileAfter).exists()) {
                System.out.println("cFileAfter [" + cFileAfter + "] not found");
                generateHelp();
                System.exit(1);
            }            
        } else {
            cFileAfter=null;
        }

    }
    public String getCFileAfter(){
        return cFileAfter;
    }

    private void setCFileBefore(){
        if (cmdline.hasOption("cFileBefore")) {
            cFileBefore = cmdline.getOptionValue("cFileBefore");
            if (!new File(cFileBefore).exists()) {
                System.out.println("cFileBefore [" + cFileBefore + "] not found");
                generateHelp();
                System.exit(1);
            }            
        } else {
            cFileBefore=null;
        }
    }
    public String getCFileBefore(){
        return cFileBefore;
    }
    private void setBeforeCmd(){
        if (cmdline.hasOption("beforeCmd")) {
            this.beforeCmd=cmdline.getOptionValue("beforeCmd");
            if (!new File(this.beforeCmd).exists()) {
                System.out.println("beforeCmd [" + this.beforeCmd + "] not found");
                generateHelp();
                System.exit(1);
            }            
        } else {
            this.beforeCmd=null;
        }
    }
    public String getBeforeCmd(){
        return this.beforeCmd;
    }
    
    private void setAfterCmd(){
        if (cmdline.hasOption("afterCmd")) {
            this.afterCmd=cmdline.getOptionValue("afterCmd");
            if (!new File(this.afterCmd).exists()) {
                System.out.println("afterCmd [" + this.afterCmd + "] not found");
                generateHelp();
                System.exit(1);
            }
        } else {
            this.afterCmd=null;
        }
    }
    public String getAfterCmd(){
        return this.afterCmd;
    }
    
    public String getOFolder(){
        return this.oFolder;
    }
    /**
     * The pattern is applied once, to the time this runs. An invalid pattern makes
     * SimpleDateFormat throw IllegalArgumentException, which prints help and exits with status 1.
     */
    private void setODateTime(){
        if (!cmdline.hasOption("oDateTime")) {
            this.oDateTime=null;
        }else {
            try{
                dateTimeFormat = new SimpleDateFormat(cmdline.getOptionValue("oDateTime"));
                this.oDateTime = dateTimeFormat.format(new Date());
            }
            catch (IllegalArgumentException e){
                System.out.println( e.getMessage());
                generateHelp();
                System.exit(1);
            }
         }
    }
    private String getODateTime(){
            return this.oDateTime;
    }
    
    /**
     * Default example: iFile C:\docs\report.pdf gives the folder C:\docs\report. A directory such
     * as C:\docs\in gives C:\docs\in itself, because getFullPath keeps the parent with its
     * separator and getBaseName returns the last name without extension.
     */
    private void setOFolder(){
        if (!cmdline.hasOption("oFolder")) {
            //concat iFileNamePath + iFilenBase
            this.oFolder = FilenameUtils.getFullPath(getIFile()) + FilenameUtils.getBaseName(getIFile());
        } else {
            this.oFolder=cmdline.getOptionValue("oFolder") ;
        }
        //finaly append oDateTime to oFolder;

        if (this.oDateTime !=null){
                // The timestamp becomes a subfolder, not a suffix on the folder name.
                this.oFolder = FilenameUtils.concat(this.oFolder,oDateTime);
        }        
        // finally create ofolder-location if not exist.
        try {
            // forceMkdir also creates missing parent folders. It throws IOException if the path
            // cannot be made a directory, for instance when a file already has that name; the
            // program then exits with status 1.
            FileUtils.forceMkdir(new File(this.oFolder));
        } catch (IOException ex) {
            System.out.println( ex.getMessage());
            generateHelp();
            System.exit(1);
        }
    }
	
	private String getIFileName(){
        return this.iFileName;
    }
	
    /**
     * getName drops the folder part. The name is lower-cased before the extension test, so
     * Report.PDF passes.
     */
    private void setiFileName(String iFile){
            this.iFileName=FilenameUtils.getName(iFile);
			// checking extension
			if (!FilenameUtils.isExtension(this.iFileName.toLowerCase(), "pdf")){
				System.out.println("File extension in the iFile argument ["+this.iFileName+"] should be '.pdf'");
				System.exit(1);
			}
            
    }

    public List getIFiles(){
        return this.iFiles;
    }

	private String getIFilePath(){
        return this.iFilePath;
    }

	private String getIFilesToString(){
        return this.iFiles.toString();
    }
    
    private void setiFilePath(String iFile){
            // getFullPath keeps the trailing separator, so C:\docs\report.pdf gives C:\docs\.
            this.iFilePath=FilenameUtils.getFullPath(iFile);
    }
    
    /**
     * BasicParser throws ParseException for an unknown option or an option missing its argument.
     * That failure prints the reason and the help text, then exits with status 1.
     */
    private void parseCMDline(String[] args){
        CommandLineParser parser = new BasicParser();
        try{
            this.cmdline = parser.parse(options, args);
        }
        catch(ParseException exp){
            System.out.println("Parsing failed. Reason: " + exp.getMessage());
            generateHelp();
            System.exit(1);
        }
    }
    private void generateHelp(){
        HelpFormatter formatter = new HelpFormatter();
        // Lists every registered option with its description under the name SplitPDF.
        formatter.printHelp("SplitPDF", options);
    }

    @Override
    public String toString(){
        String dummy="";
        // One field a line. This text is what -DumpArgs prints.
        dummy = dummy + "bLevel: ["+getBLevel()+"] \n";
        dummy = dummy + "compressLevel: ["+getCompressLevel()+"] \n";
		dummy = dummy + "wildcardMatch: ["+getWildcardMatch()+"] \n";
        dummy = dummy + "iFile: ["+getIFile()+"] \n";
        dummy = dummy + "oFolder: ["+getOFolder()+"] \n";
		dummy = dummy + "iFileName: ["+this.getIFileName()+"] \n";
		dummy = dummy + "iFilePath: ["+this.getIFilePath()+"] \n";
        dummy = dummy + "oDateTime: ["+getODateTime()+"] \n";
        dummy = dummy + "RenamePDF: ["+this.renamePDF+"] \n";
        dummy = dummy + "CleanOutputFolder: ["+getCleanOutputFolder()+"] \n";
        dummy = dummy + "beforeCmd: ["+getBeforeCmd()+"] \n";
        dummy = dummy + "afterCmd: ["+getAfterCmd()+"] \n";
        dummy = dummy + "cFileAfter: ["+getCFileAfter()+"] \n";
        dummy = dummy + "cFileBefore: ["+getCFileBefore()+"] \n";
        dummy = dummy + "FixVersion: ["+getFixVersion()+"] \n";
        dummy = dummy + "UniqueSplitFilename: ["+getUniqueSplitFilename()+"] \n";
        dummy = dummy + "iFiles:"+getIFilesToString() + "\n";
        dummy = dummy + "Version: ["+this.version+"] ";
        return dummy;
    }
}
