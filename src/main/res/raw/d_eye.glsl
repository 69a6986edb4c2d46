precision highp float;

varying highp vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

uniform highp float scale;
uniform highp float radius;
uniform highp vec2 center;
uniform highp vec2 newcenter;
// Input height over width: y offsets are scaled by it so both circles are round in pixels.
uniform highp float aspectRatio;

// Inside the circle the offset from eyeCenter shrinks by (1 - (r-d)/r*scaley)^2, so the sample
// comes from nearer the centre and the eye looks bigger; at d = r the factor is 1.
highp vec2 magnify(highp vec2 coordinate, highp vec2 eyeCenter, highp float scaley)
{
    highp vec2 offset = vec2(textureCoordinate.x - eyeCenter.x,
                             (textureCoordinate.y - eyeCenter.y) * aspectRatio);
    highp float dist = length(offset);
    if (dist < radius)
    {
        highp float percent = 1.0 - ((radius - dist) / radius) * scaley;
        percent = percent * percent;
        coordinate = (coordinate - eyeCenter) * percent + eyeCenter;
    }
    return coordinate;
}

void main()
{
    highp float scaley = scale / 4.0 / sqrt(radius);
    highp vec2 coordinate = magnify(textureCoordinate, center, scaley);
    coordinate = magnify(coordinate, newcenter, scaley);
    gl_FragColor = texture2D(inputImageTexture, coordinate);
}
