package unnamed;

/**
 * Collider for one wall, plane or bar. kind selects the test. A miss returns -1. The plane and bar
 * tests return 0 on a hit, and TYPE_SPHERE returns solveHit's t.
 */
public final class Wall
{
    static final int TYPE_SPHERE = 0;
    
    static final int TYPE_Z_PLANE = 1;
    
    static final int TYPE_Y_PLANE = 2;
    
    static final int TYPE_X_PLANE = 3;
    
    static final int TYPE_X_BAR = 4;
    
    static final int TYPE_Z_BAR = 6;
    
    public int kind;
    
    public Vector2 origin;
    
    public int sizeX;
    
    public int sizeY;
    
    public int sizeZ;
    
    public int restitution;

    /**
     * These scratch vectors are shared static state, so collisions must run one at a time.
     * solveHit uses its own scratchA/scratchB, so it can run while scratchBox/scratchBall hold the
     * bar tests' values.
     */
    private static final Vector2 scratchBox = new Vector2();
    private static final Vector2 scratchBall = new Vector2();
    private static final Vector2 scratchA = new Vector2();
    private static final Vector2 scratchB = new Vector2();
    
    public Wall( int kind, int x, int y, int z, int sx, int sy, int sz, int restitution )
    {
        this.kind = kind;
        this.origin = new Vector2( x, y, z );
        this.sizeX = sx;
        this.sizeY = sy;
        this.sizeZ = sz;
        this.restitution = restitution;
    }

    /**
     * A kind with no case here returns -1 and leaves the player untouched.
     */
    public final int collide( SoccerPlayer soccerPlayer )
    {
        int collide = -1;
        
        switch ( kind )
        {
            case TYPE_SPHERE:
                // This case only tests for a hit. It neither moves nor bounces the player.
                collide = solveHit( soccerPlayer.position, soccerPlayer.velocity, sizeX );
            break;

            case TYPE_Z_PLANE:
                collide = bounceOffZ( soccerPlayer );

                break;
            
            case TYPE_Y_PLANE:
                collide = bounceOffY( soccerPlayer );

                break;
                
            case TYPE_X_BAR:
                collide = bounceOffXBar( soccerPlayer );

                break;
                
            case TYPE_X_PLANE:
                collide = bounceOffX( soccerPlayer );

                break;
                
            case TYPE_Z_BAR:
                collide = bounceOffZBar( soccerPlayer );

                break;
        }
        
        if ( collide != -1 )
        {
            // Any hit clears MatchScreen.shotFlag, including the test-only case.
            MatchScreen.shotFlag = 0;
        }
        
        return collide;
    }

    /**
     * This tests a plane of constant z, crossed along velocity.z and bounded by sizeX in x and
     * sizeY in y.
     */
    private int bounceOffZ( SoccerPlayer soccerPlayer )
    {
        // With zero z speed the plane is never crossed, and the division below would fail.
        if ( soccerPlayer.velocity.z == 0 )
        {
            return -1;
        }

        // calcular distancia projetada ate proximo ponto de colisao de posicao atual com velocidade
        int pz0 = soccerPlayer.position.z;
        // pz1 is the z after one step. The distance stops 640 short of the plane on the object's
        // side, and t = (dist << 8) / vz is the step fraction in 8.8 fixed point. For example,
        // origin.z 1000, pz0 0 and vz 1200 give dist 360 and t 76, about 0.3 of a step.
        int pz1 = pz0 + soccerPlayer.velocity.z;
        
        // verificar se objeto esta indo de encontro a plano
        if ( ( pz0 < origin.z && pz1 < origin.z )
             || ( pz0 > origin.z && pz1 > origin.z ) )
        {
            // If the current and next z lie on the same side, nothing crosses during this step.
            return -1;
        }
        
        // verificar distancia do objeto para plano
        int distToPlane = origin.z - pz0 + ( ( origin.z > pz0 ) ? -640
                                                               : 640 );

        // calcular distancia da posicao do objeto ao ponto de colisao
        int t = ( distToPlane << 8 ) / soccerPlayer.velocity.z;
        
        // calcular ponto de contato da bola com plano no eixo x e y
        int x = soccerPlayer.position.x + ( ( t * soccerPlayer.velocity.x ) >> 8 );
        // Contact x and y advance by the same fraction. With t 76 and vx 512, x moves by 152.
        int y = soccerPlayer.position.y + ( ( t * soccerPlayer.velocity.y ) >> 8 );
        
        // The object is parked 896 below the plane when rising and 256 above it when falling.
        int z = origin.z + ( ( soccerPlayer.velocity.z > 0 ) ? -896
                                                            : 256 );

        // verificar se ponto de contato intercepta area de plano
        if ( x < origin.x || x > origin.x + sizeX
             || y < origin.y || y > origin.y + sizeY )
        {
            // Edges count as inside, so the contact must lie within [origin.x, origin.x+sizeX] and
            // [origin.y, origin.y+sizeY].
            return -1;
        }

        soccerPlayer.position.set( x, y, z );

        // bola reflete com angulo proporcional a velocidade
        if ( soccerPlayer.type == 10 )
        {
            soccerPlayer.velocity.z = -soccerPlayer.velocity.z;
            // The wall's restitution is the factor passed to setLength.
            soccerPlayer.velocity.setLength( restitution );
        }
        // jogadores deslizam paralelo ao plano
        else
        {
            // Other types keep their velocity and are stepped back one z step after the snap.
            soccerPlayer.position.z -= soccerPlayer.velocity.z;
        }

        return 0;
    }

    /**
     * This tests a plane of constant y, bounded by sizeX in x and sizeZ in z. Contact y is held
     * 256 off the plane on the approach side.
     */
    private int bounceOffY( SoccerPlayer soccerPlayer )
    {
        if ( soccerPlayer.velocity.y == 0 )
        {
            return -1;
        }

        // calcular distancia projetada ate proximo ponto de colisao de posicao atual com velocidade
        int py0 = soccerPlayer.position.y;
        int by = py0 + soccerPlayer.velocity.y;
        
        // verificar se objeto esta indo de encontro a plano
        if ( ( py0 < origin.y && by < origin.y )
             || ( py0 > origin.y && by > origin.y ) )
        {
            return -1;
        }
        
        // verificar distancia do objeto para plano
        int ry = origin.y - py0 + ( ( origin.y > py0 ) ? -640
                                                       : 640 );

        // calcular distancia da posicao do objeto ao ponto de colisao
        int t = ( ry << 8 ) / soccerPlayer.velocity.y;
        
        // calcular ponto de contato da bola com plano no eixo x e z
        int x = soccerPlayer.position.x + ( ( t * soccerPlayer.velocity.x ) >> 8 );
        int y = origin.y + ( ( soccerPlayer.velocity.y > 0 ) ? -256
                                                             : 256 );
        int z = soccerPlayer.position.z + ( ( t * soccerPlayer.velocity.z ) >> 8 );
        
        // Clamping to 0 keeps contacts computed below the ground inside walls whose origin.z is 0.
        if ( z < 0 )
        {
            z = 0;
        }

        // verificar se ponto de contato intercepta area de plano
        if ( x < origin.x || x > origin.x + sizeX
             || z < origin.z || z > origin.z + sizeZ )
        {
            return -1;
        }

        soccerPlayer.position.set( x, y, z );

        // bola reflete com angulo proporcional a velocidade
        if ( soccerPlayer.type == 10 )
        {
            soccerPlayer.velocity.y = -soccerPlayer.velocity.y;
            soccerPlayer.velocity.setLength( restitution );
        }
        // jogadores deslizam paralelo ao plano
        else
        {
            soccerPlayer.position.y -= soccerPlayer.velocity.y;
        }

        return 0;
    }

    /**
     * This tests a plane of constant x, bounded by sizeY in y and sizeZ in z.
     */
    private int bounceOffX( SoccerPlayer soccerPlayer )
    {
        if ( soccerPlayer.velocity.x == 0 )
        {
            return -1;
        }

        // calcular distancia projetada ate proximo ponto de colisao de posicao atual com velocidade
        int px0 = soccerPlayer.position.x;
        int x = px0 + soccerPlayer.velocity.x;
        
        // verificar se objeto esta indo de encontro a plano
        if ( ( px0 < origin.x && x < origin.x )
             || ( px0 > origin.x && x > origin.x ) )
        {
            return -1;
        }
        
        // verificar distancia do objeto para plano
        int rx = origin.x - px0 + ( ( origin.x > px0 ) ? -640
                                                       : 640 );

        // calcular distancia da posicao do objeto ao ponto de colisao
        int t = ( rx << 8 ) / soccerPlayer.velocity.x;
        
        // calcular ponto de contato da bola com plano no eixo y e z
        x = origin.x + ( ( soccerPlayer.velocity.x > 0 ) ? -256
                                                         : 256 );
        int y = soccerPlayer.position.y + ( ( t * soccerPlayer.velocity.y ) >> 8 );
        int z = soccerPlayer.position.z + ( ( t * soccerPlayer.velocity.z ) >> 8 );
        
        if ( z < 0 )
        {
            z = 0;
        }

        // verificar se ponto de contato intercepta area de plano
        if ( y < origin.y || y > origin.y + sizeY
             || z < origin.z || z > origin.z + sizeZ )
        {
            return -1;
        }

        soccerPlayer.position.set( x, y, z );

        // bola reflete com angulo proporcional a velocidade
        if ( soccerPlayer.type == 10 )
        {
            soccerPlayer.velocity.x = -soccerPlayer.velocity.x;
            soccerPlayer.velocity.setLength( restitution );
        }
        // jogadores deslizam paralelo ao plano
        else
        {
            soccerPlayer.position.x -= soccerPlayer.velocity.x;
        }

        return 0;
    }

    /**
     * The wall is treated as a round bar along x. The position is projected onto x = origin.x and
     * the velocity loses its x part, so solveHit tests the yz motion against radius sizeY.
     */
    private int bounceOffXBar( SoccerPlayer soccerPlayer )
    {
        // calcular distancia entre plano e esfera na translacao
        scratchBox.set( soccerPlayer.position );
        scratchBox.x = origin.x;

        // calcular a presenca da projecao de velocidade na normal do plano
        scratchBall.set( soccerPlayer.velocity );
        scratchBall.x = 0; //plano invertido

        // restringir velocidade para verificar se bola intercepta área do plano
        int t = solveHit( scratchBox, scratchBall, sizeY );

        if ( t == -1 )
        {
            return -1;
        }

        // calcular ponto de interceptação com plano retangular
        scratchBall.normalize( t );
        
        // The real x is restored before adding the scaled velocity, so the length check follows
        // the actual path.
        scratchBox.x = soccerPlayer.position.x;
        scratchBox.add( scratchBall );

        // verificar se centro da esfera projetado esta de frente para quina do plano
        if ( scratchBox.x < origin.x || scratchBox.x > origin.x + sizeX )
        {
            return -1;
        }

        // The normal runs from the bar's axis to the hit point. Zeroing x keeps the bounce from
        // changing x speed.
        scratchBox.subtract( origin );
        scratchBox.x = 0; //plano invertido
        // This is twice the velocity's projection on that normal, shifted left 8 bits. The normal
        // is scaled by it and subtracted from the velocity.
        t = ( soccerPlayer.velocity.dot( scratchBox ) << 8 ) / scratchBox.lengthSq();
        t <<= 1;
        scratchBox.setLength( t );
        soccerPlayer.velocity.subtract( scratchBox );
        soccerPlayer.velocity.setLength( restitution );

        return 0;
    }

    /**
     * This is the bar test with the bar running along z, with radius sizeX and length sizeZ.
     */
    private int bounceOffZBar( SoccerPlayer soccerPlayer )
    {
        // calcular distancia entre plano e esfera na translacao
        scratchBox.set( soccerPlayer.position );
        scratchBox.z = origin.z;

        // calcular a presenca da projecao de velocidade na normal do plano
        scratchBall.set( soccerPlayer.velocity );
        scratchBall.z = 0; //plano invertido

        // restringir velocidade para verificar se bola intercepta área do plano
        int t = solveHit( scratchBox, scratchBall, sizeX );

        if ( t == -1 )
        {
            return -1;
        }

        // calcular ponto de interceptação com plano retangular
        scratchBall.normalize( t );
        
        scratchBox.z = soccerPlayer.position.z;
        scratchBox.add( scratchBall );

        // verificar se centro da esfera projetado esta de frente para quina do plano
        if ( scratchBox.z < origin.z || scratchBox.z > origin.z + sizeZ )
        {
            return -1;
        }

        scratchBox.subtract( origin );
        scratchBox.z = 0; //plano invertido
        t = ( soccerPlayer.velocity.dot( scratchBox ) << 8 ) / scratchBox.lengthSq();
        t <<= 1;
        scratchBox.setLength( t );
        soccerPlayer.velocity.subtract( scratchBox );
        
        if ( soccerPlayer.type == 10 )
        {
            soccerPlayer.velocity.setLength( restitution );
        }
        else
        {
            // Non-ball objects keep about 76/256 ≈ 0.3 of their speed.
            soccerPlayer.velocity.setLength( 76 ); //~0.3f
        }

        return 0;
    }

    /**
     * Tests y0 moving by y1 against a sphere around origin of radius radius+640. Returns the hit
     * parameter t or -1, and reads y0 and y1 without changing them.
     */
    private int solveHit( Vector2 y0, Vector2 y1, int radius )
    {
        int e = origin.distanceTo( y0 );

        // verificar se objeto esta indo de encontro a plano
        int F = radius + 640;

        if ( y1.length() < e - F )
        {
            return -1;
        }

        scratchA.set( y1 );
        scratchA.normalize( 256 );
        scratchB.set( origin );
        scratchB.subtract( y0 );

        int a = scratchA.dot( scratchB );

        // verificar se bola esta seguindo na mesma direcao
        if ( a <= 0 )
        {
            // If a is zero or less, the motion is zero or points away from origin.
            return -1;
        }

        int b = scratchB.length();
        int p = ( ( b * b ) >> 8 ) - ( ( a * a ) >> 8 );
        int q = ( ( F * F ) >> 8 );
        
        // Here the closest approach lies outside the combined radius.
        if ( p >= q )
        {
            return -1;
        }
        
        int r = q - p;
        
        if ( r < 0 )
        {
            return -1;
        }

        // sqrt(r) is shifted left 4 bits to match a's scale.
        int t = ( a - ( Vector2.sqrt( r ) << 4 ) );

        // Rejects a hit beyond this step's travel.
        if ( y1.length() < t )
        {
            return -1;
        }
        
        return t;
    }
}
