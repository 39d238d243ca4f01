/*
 * Extracts a tar file into a directory. unTar walks the archive entries in stream order and passes
 * each to extractEntry, which writes a file entry's bytes from the current stream position or
 * creates a directory and recurses over the entries it reports. Every output path goes through
 * resolveEntryFile, which rejects names whose canonical path leaves the target directory.
 */
package com.briririx.utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class CompressUtils
{
	public static void ensureDirectory(File dir)
	{
		// The result of mkdirs is ignored; an existing directory is left as is.
		dir.mkdirs();
	}
	
	private static File resolveEntryFile(File outputDir, String name) throws IOException
	{
		File output = new File(outputDir, name);
		// Canonical paths resolve ".." segments and symbolic links before comparing.
		String base = new File(outputDir, ".").getCanonicalPath();
		String target = output.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/xy" from passing as inside
		// "/data/x"; with base "/data/x" the name "../y" resolves to "/data/y" and is rejected.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
		{
			throw new IOException("Entry is outside of the target directory: " + name);
		}
		return output;
	}
	
	public static void extractEntry(TarArchiveInputStream inputStream, TarArchiveEntry entry, File outputDir) throws IOException
	{
	   // Null names and names containing "._" are skipped without reading their content.
	   if(entry.getName() == null || entry.getName().contains("._"))
		{
			 return;
		}
		if (!entry.isDirectory())
		{
			File output=resolveEntryFile(outputDir, entry.getName());
			if(!output.getParentFile().exists())
			{
				output.getParentFile().mkdirs();
			}
		    // BufferedOutputStream rejects a size below one, so an empty entry still gets a buffer
		    // of one byte.
		    OutputStream out = new BufferedOutputStream(new FileOutputStream(output), Math.max(1, (int)entry.getSize()));
		    try
		    {
		    	// The whole entry is read into memory as one array; a size of zero reads nothing
		    	// and leaves an empty file.
		    	int size = (int)entry.getSize();
		    	byte[] data = new byte[size];
		    	IOUtils.readFully(inputStream, data);
		    	if( size > 0)
		    	IOUtils.copy(new ByteArrayInputStream(data) , out);
		    }
		    finally
		    {
		        out.close();
		    }
		}
		else
		{
			// Child entries reported by a directory entry are resolved relative to that new
			// directory rather than the top-level output directory.
			File newDir = resolveEntryFile(outputDir, entry.getName());
			newDir.mkdirs();
			TarArchiveEntry[] entries = entry.getDirectoryEntries();
			for (TarArchiveEntry tarArchiveEntry : entries)
			{
				extractEntry(inputStream, tarArchiveEntry, newDir );
			}
		}
	}
	
	public static void unTar(File inputFile, File outputDir) throws IOException
	{
       TarArchiveInputStream inputStream = new TarArchiveInputStream(new FileInputStream(inputFile));
       try
       {
            TarArchiveEntry entry = null;
            entry =  inputStream.getNextTarEntry();
       while (entry != null)
       {
    	   if (entry.isDirectory())
           {

               String dir = outputDir +  File.separator + entry.getName();
               File dirFile = new File(dir);
               if(!dirFile.getParentFile().equals(outputDir))
               {

               }
           }

           // Every entry, file or directory, is passed with the top-level output directory and
           // read in the order the stream yields it.
           extractEntry(inputStream, entry, outputDir);
           entry =  inputStream.getNextTarEntry();
       }
       }
       finally
       {
           // Closing the tar stream in finally also closes the underlying FileInputStream, even
           // when an entry fails.
           inputStream.close();
       }
	}
}
