/*
 * Changes how the primitive of the owning rule looks, or hides it. The constructor parses the
 * argument list into expressions. At run time doit dispatches on the keyword: 8 rebuilds the
 * primitive's appearance, and any other key hides the primitive. The appearance path reads the
 * current colouring, material, transparency and texture, replaces only the part named by the first
 * argument, and rebuilds an Appearance through CacheManager, so parts that are not named carry
 * over. When a bump image and a texture are both available, it builds a bump-mapped appearance
 * instead.
 */
package seldetro.lang;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import seldetro.CacheManager;
import seldetro.shapes.PrimitiveGroup;

public class RuleFunctionAppearance extends RuleFunction {
   /**
    * Pairs each parameter name accepted as the first argument with its signature, where N is
    * numeric and S is a string; the names match the branches of doitAppearance case-insensitively.
    */
   static final String functionNamesAndSignatures[][] = {{"color", "(N,N,N)"}, {"material", "(N[][])"},
           {"ambient", "(N,N,N)"}, {"emissive", "(N,N,N)"},{"diffuse", "(N,N,N)"}, {"specular", "(N,N,N)"},{"shininess", "(N)"},{"bumpweight", "(N)"}, 
           {"texture", "(S)"},{"bump", "(S)"},{"bumpmap", "(S,S,N)"},{"transparency", "(N)"},{"void", "()"}
   };

   
   /**
    * Filled by parse; each entry is either an Expression or, for a brace argument, the ArrayList
    * returned by expressionArray.
    */
   ArrayList arguments = null;

   /**
    * key is the keyword number chosen by RuleFunctionParser (8 or 9); parse fills line and
    * arguments before any doit call.
    */
   protected RuleFunctionAppearance(LexicalTokenizer lt, int key) throws PSMSyntaxError {
     super(key);
     parse(this, lt);
     
   }


    Statement doit(RuntimeTarget pgm,  InputStream in, PrintWriter out) throws PSMRuntimeError {
      // RuleFunctionParser creates key 8 for the appearance function and 9 for void; any key other
      // than 8 takes the void path.
      if (keyword == 8){
        return doitAppearance(pgm, in, out);
      }else{
        return doitVoid(pgm, in, out);
      }
    }

    Statement doitAppearance(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
      int paramIdx = 0;
      int paramCount = 0;
      
      //allows us to just augment/ replace portions of the appearance spec
      //whilst maintaining that elsewhere
      ColoringAttributes colorAttr = null;
      Material mat = null;
      String texture = null, existingTexture = null;
      String bump = null;
      float bumpWeight = 1.0f;
      TransparencyAttributes transAttr = null;
      
      StatementRule rule = getRule();   
      // A primitive with no appearance yet leaves every part null, so only the part named in this
      // call ends up set.
      Appearance currApp = rule.getPrimitive().getAppearance();
      if (currApp != null){
          colorAttr = currApp.getColoringAttributes();
          mat = currApp.getMaterial();
          transAttr = currApp.getTransparencyAttributes();
                  
          Texture tex = currApp.getTexture();
          // The existing texture is identified by the String held as its user data, and that
          // string is reused later as the texture path.
          if (tex != null)
              existingTexture = (String) tex.getUserData();
      }
      
      // Comparisons below ignore case, so "COLOR" and "color" pick the same branch; an unknown
      // name changes nothing, and the appearance is rebuilt from the existing parts.
      String paramName = ((Expression)arguments.get(paramIdx)).stringValue(pgm);
               
      PrimitiveGroup myInstance = rule.getPrimitive();
      
      if (paramName.equalsIgnoreCase("Color")) {
        // The second argument must be a brace list of at least three expressions, giving the x, y
        // and z components; doubles are narrowed to float.
        ArrayList<Expression> clrs = (ArrayList) arguments.get(1);
        
        Color3f color = new Color3f();
        
        color.x = (float)clrs.get(0).doubleValue(pgm);
        color.y = (float)clrs.get(1).doubleValue(pgm);
        color.z = (float)clrs.get(2).doubleValue(pgm);
        
        colorAttr = CacheManager.getColoringAttributes(color, ColoringAttributes.FASTEST);
        
        paramCount++;
      }else if (paramName.equalsIgnoreCase("Material")) {  
        Color3f ambientColor = new Color3f();
        Color3f diffuseColor = new Color3f();
        Color3f specularColor = new Color3f();
        Color3f emissiveColor = new Color3f();      
        // Expects a list of five lists in the order ambient, diffuse, specular, emissive,
        // shininess; for example {{0.2,0.2,0.2},{0.8,0,0},{1,1,1},{0,0,0},{64}} gives a red
        // diffuse colour and shininess 64.
        ArrayList materialStrings = (ArrayList) arguments.get(paramIdx+1);
        
        ArrayList<Expression> tmpAmbient = (ArrayList)materialStrings.get(0);
        ambientColor.x = (float)tmpAmbient.get(0).doubleValue(pgm);
        ambientColor.y = (float)tmpAmbient.get(1).doubleValue(pgm);
        ambientColor.z = (float)tmpAmbient.get(2).doubleValue(pgm);    
        
        ArrayList<Expression> tmpDiffuse = (ArrayList)materialStrings.get(1);
        diffuseColor.x = (float)tmpDiffuse.get(0).doubleValue(pgm);
        diffuseColor.y = (float)tmpDiffuse.get(1).doubleValue(pgm);
        diffuseColor.z = (float)tmpDiffuse.get(2).doubleValue(pgm);
        
        ArrayList<Expression> tmpSpecular = (ArrayList)materialStrings.get(2);
        specularColor.x = (float)tmpSpecular.get(0).doubleValue(pgm);
        specularColor.y = (float)tmpSpecular.get(1).doubleValue(pgm);
        specularColor.z = (float)tmpSpecular.get(2).doubleValue(pgm);
        
        ArrayList<Expression> tmpEmissive = (ArrayList)materialStrings.get(3);
        emissiveColor.x = (float)tmpEmissive.get(0).doubleValue(pgm);
        emissiveColor.y = (float)tmpEmissive.get(1).doubleValue(pgm);
        emissiveColor.z = (float)tmpEmissive.get(2).doubleValue(pgm);
        
        ArrayList<Expression> tmpShin = (ArrayList)materialStrings.get(4);
        float  shininess = (float)tmpShin.get(0).doubleValue(pgm);
                
        mat = CacheManager.getMaterial(ambientColor,
                diffuseColor,
                specularColor,
                emissiveColor, 
                shininess,
                true);
        
        paramCount++;
      }else if (paramName.equalsIgnoreCase("Ambient")) {  //from Material object
          Color3f ambientColor = new Color3f();

          ArrayList<Expression> tmpAmbient = (ArrayList)arguments.get(paramIdx+1);
          ambientColor.x = (float)tmpAmbient.get(0).doubleValue(pgm);
          ambientColor.y = (float)tmpAmbient.get(1).doubleValue(pgm);
          ambientColor.z = (float)tmpAmbient.get(2).doubleValue(pgm);  
          // Starts from CacheManager.getMaterialClone, passing the current material when there is
          // one, and then sets only the ambient colour on the result; the emissive, diffuse,
          // specular and shininess branches follow the same pattern.
          if (mat == null){
              mat = CacheManager.getMaterialClone();
              paramCount++;
          }else{
              mat = CacheManager.getMaterialClone(mat);
              paramCount++;
          }
          mat.setAmbientColor(ambientColor);
          
      }else if (paramName.equalsIgnoreCase("Emissive")) {  //from Material object
          Color3f emissiveColor = new Color3f();

          ArrayList<Expression> tmpEmissive = (ArrayList)arguments.get(paramIdx+1);
          emissiveColor.x = (float)tmpEmissive.get(0).doubleValue(pgm);
          emissiveColor.y = (float)tmpEmissive.get(1).doubleValue(pgm);
          emissiveColor.z = (float)tmpEmissive.get(2).doubleValue(pgm);  
          if (mat == null){
              mat = CacheManager.getMaterialClone();
              paramCount++;
          }else{
              mat = CacheManager.getMaterialClone(mat);
              paramCount++;
          }
          mat.setEmissiveColor(emissiveColor);
              
      }else if (paramName.equalsIgnoreCase("Diffuse")) {  //from Material object
          Color3f diffuseColor = new Color3f();

          ArrayList<Expression> tmpDiffuse = (ArrayList)arguments.get(paramIdx+1);
          diffuseColor.x = (float)tmpDiffuse.get(0).doubleValue(pgm);
          diffuseColor.y = (float)tmpDiffuse.get(1).doubleValue(pgm);
          diffuseColor.z = (float)tmpDiffuse.get(2).doubleValue(pgm);  
          if (mat == null){
              mat = CacheManager.getMaterialClone();
              paramCount++;
          }else{
              mat = CacheManager.getMaterialClone(mat);
              paramCount++;
          }
          mat.setDiffuseColor(diffuseColor);
              
      }else if (paramName.equalsIgnoreCase("Specular")) {  //from Material object
          Color3f specularColor = new Color3f();

          ArrayList<Expression> tmpSpecular = (ArrayList)arguments.get(paramIdx+1);
          specularColor.x = (float)tmpSpecular.get(0).doubleValue(pgm);
          specularColor.y = (float)tmpSpecular.get(1).doubleValue(pgm);
          specularColor.z = (float)tmpSpecular.get(2).doubleValue(pgm);  
          if (mat == null){
              mat = CacheManager.getMaterialClone();
              paramCount++;
          }else{
              mat = CacheManager.getMaterialClone(mat);
              paramCount++;
          }
          mat.setSpecularColor(specularColor);
          
      }else if (paramName.equalsIgnoreCase("shininess")) {
          // The evaluated double is narrowed to float before it is set as shininess.
          float shin = new Float(((Expression)arguments.get(paramIdx+1)).doubleValue(pgm));
          
          if (mat == null){
              mat = CacheManager.getMaterialClone();
              paramCount++;
          }else{
              mat = CacheManager.getMaterialClone(mat);
              paramCount++;
          }
          mat.setShininess(shin);
              
      }else if (paramName.equalsIgnoreCase("bumpWeight")) {
          bumpWeight = new Float(((Expression)arguments.get(paramIdx+1)).doubleValue(pgm));
              
      }else if (paramName.equalsIgnoreCase("texture")) {
          texture = ((Expression)arguments.get(paramIdx+1)).stringValue(pgm);
          paramCount++;
          
      }else if (paramName.equalsIgnoreCase("bump")) {
          bump = ((Expression)arguments.get(paramIdx+1)).stringValue(pgm);
          paramCount++;
              
      }else if (paramName.equalsIgnoreCase("bumpmap")) {
          // Takes three arguments after the name: texture file, bump file and weight; for example
          // ("bumpmap","a.png","b.png",0.5) sets all three and always leads to the bump branch
          // below.
          texture = ((Expression)arguments.get(paramIdx+1)).stringValue(pgm);
          paramCount++;
          bump = ((Expression)arguments.get(paramIdx+2)).stringValue(pgm);
          paramCount++;
          bumpWeight = new Float(((Expression)arguments.get(paramIdx+3)).doubleValue(pgm));
          paramCount++;
          
      }else if (paramName.equalsIgnoreCase("transparency")){
          // Java 3D treats 0 as opaque and 1 as fully transparent; the attributes are requested
          // with the NICEST mode.
          float transpNum = new Float(((Expression)arguments.get(paramIdx + 1)).doubleValue(pgm));
          
          transAttr = CacheManager.getTransparencyAttributes(transpNum, TransparencyAttributes.NICEST);
          paramCount++;
          
      }
      
      paramIdx += 2;
      
      Appearance ap = null;
      
      // A bump appearance is built only when a new or existing texture is available, from texture,
      // bump, material and weight. Any existing colouring or transparency is dropped.
      if (bump != null && (texture != null || existingTexture != null)){ //bump
          // The material goes through the one-argument CacheManager.getMaterial here, as it does
          // in the plain path.
          mat = CacheManager.getMaterial(mat);
          
          String base = pgm.getGrammar().getBaseURL();           
          base += pgm.getGrammar().myPackagePath;
          // A new texture name is prefixed with the base URL and package path, while an existing
          // texture string is used unchanged; the bump name is always prefixed.
          String texPath = (texture != null) ? base + texture : existingTexture;
          ap = CacheManager.getBumpAppearance(texPath, base + bump, mat, bumpWeight);
          
      }else{
          // paramCount only sizes the list initially; the list grows as needed.
          ArrayList appParams = new ArrayList(paramCount);
          
          if (colorAttr != null)
            appParams.add(colorAttr);
          
          if (mat != null){
              mat = CacheManager.getMaterial(mat);        
              appParams.add(mat);
          }
          
          // A new texture takes precedence over the existing one; either way MODULATE texture
          // attributes with 1.0f are added right after the path.
          if (texture != null ){ //add new img 
              String base = pgm.getGrammar().getBaseURL();           
              base += pgm.getGrammar().myPackagePath;
              appParams.add(base + texture);
              TextureAttributes texAttr = CacheManager.getTextureAttributes(1.0f, TextureAttributes.MODULATE);
            appParams.add(texAttr);
          }else if (existingTexture != null){ //retain existing
              appParams.add(existingTexture); //String path
              TextureAttributes texAttr = CacheManager.getTextureAttributes(1.0f, TextureAttributes.MODULATE);
              appParams.add(texAttr);
          }
          
          if (transAttr != null)
              appParams.add(transAttr);
          
          // The array holds, in this order and only when present: colouring, material, texture
          // path, texture attributes, transparency; it is empty if none is set.
          ap = CacheManager.getAppearance(appParams.toArray());
      }
      
      // Replaces the primitive's appearance outright; like doitVoid, this returns null.
      rule.getPrimitive().setAppearance(ap);
      
      return null;
    }
  
    Statement doitVoid(RuntimeTarget pgm, InputStream in, PrintWriter out) throws PSMRuntimeError {
        PrimitiveGroup myInstance = getRule().getPrimitive();
        
        // Only visibility changes; the appearance and arguments are left untouched, so void() with
        // an empty list works.
        myInstance.setVisibility(false);
        
        return null;
    }

  /**
   * Reads the tokens from '(' up to the matching ')' into arguments; for example ("color", {1,
   * 0.5, 0}) yields a single expression followed by an ArrayList of three expressions, and ()
   * yields an empty list.
   */
  private static void parse(RuleFunctionAppearance rfunc, LexicalTokenizer lt) throws PSMSyntaxError {
      rfunc.line = lt.lineno;
      Token t;
      rfunc.arguments= new ArrayList();
      t = lt.nextToken();
      if(t.isSymbol('(')) {
          t = lt.nextToken();
          while(!t.isSymbol(')')) {
              // Pushes the lookahead token back so the expression parser starts at the first token
              // of the argument.
              lt.unGetToken();
              if (t.isSymbol('{'))
                rfunc.arguments.add(ExpressionParser.expressionArray(lt));
              else
                rfunc.arguments.add(ExpressionParser.singleExpression(lt));
                            
            t = lt.nextToken();
            // After a comma, the next token must not be ')', so (1,) fails; otherwise that token
            // becomes the lookahead for the next argument.
            if(t.isSymbol(',')) {
                  t = lt.nextToken();
                  if(t.isSymbol(')'))  {       
                      throw new PSMSyntaxError(lt, "Function missing parameter value.");
                  }
              }
                    else {
                        // Without a comma, only ')' may follow an argument, so (1 2) raises the
                        // missing-closing error.
                        if(!t.isSymbol(')')) {
                            throw new PSMSyntaxError(lt, "Function missing closing )");
                        }
                    }
          }
      }
      else {
          throw new PSMSyntaxError(lt, "Function called without opening (");
      }
  }
}
